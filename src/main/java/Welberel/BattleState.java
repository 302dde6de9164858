/*
 * Holds one combatant's base attributes, derived stats, skill progress, equipment and per-turn
 * battle flags, and computes damage in both directions. The four attributes feed the statValues
 * rows at construction, in setup on later runs and in addAttribute, which keeps those rows in step
 * with them. computeAttackDamage builds this side's outgoing value while spending the selected
 * skill and ticking the buff counters. computeDamage turns an incoming value into hp loss through
 * changeStat. Equipment bonuses read the shared GameScreen.itemTable using the item indexes held
 * in equipped.
 */
package Welberel;

import java.util.Random;

public class BattleState {
	private Random random = new Random();
	/**
	 * Four base attributes. Index 0 feeds attack and back hp max, 1 feeds hp and speed, 2 feeds
	 * both defence rows, and 3 feeds ap. addAttribute stops each at 100.
	 */
	private int[] attributes = { 20, 5, 5, 5 };
	/**
	 * These rows are built from attributes when the object is created, so attributes must be
	 * declared first. The hp, ap and backhp rows hold current, max and cap.
	 */
	private int[][] statValues = {
			// 所持金
			{
					1, 0
			},
			// lv
			{
					200, 1000
			},
			// hp
			{
					attributes[1]*20, attributes[1]*20, 1000
			},
			// ap
			{
					attributes[3]*5, attributes[3]*5, 1000
			},
			// 攻
			{
					attributes[0]*5, 0
			},
			// 速
			{
					attributes[1]*5, 0
			},
			// 防
			{
					attributes[2]*5, 0
			},
			// 守
			{
					attributes[2]*5, 0
			},
			// backhp
			{
					0, attributes[0]*20, 1000
			}
	};
	/**
	 * One {state, exp} pair per skill. State -1 is locked and 0 is unlocked. Exp grows by 10 per
	 * use, and each 100 exp is one rank, so exp 0 is rank 1.
	 */
	private short[][] skillData = { {-1,0},{-1,0},{-1,0},{-1,0},{-1,0},{-1,0},{-1,0},{-1,0},{-1,0},{-1,0} };
	/**
	 * Item indexes into GameScreen.itemTable for three slots, with -1 meaning empty; each bonus
	 * method checks for -1 before indexing.
	 */
	public int[] equipped = {-1,-1,-1};
	private boolean attackDone = false;
	/**
	 * computeAttackDamage resets this to -1 after applying any skill but 0, whose branch returns
	 * before the reset.
	 */
	private int selectedSkill = -1; // selected skill
	private int hitBonus = -1;
	private int extraItem = -1; // extra item ID
	
	private int pendingValue = -1;
	
	private boolean commandChosen = false;
	private int targetId = -1; // target ID
	private int slot = -1;
	private boolean active = false;
	/**
	 * setup stores the passed value plus one, so 1 marks the first run.
	 */
	private int step = 0;
	private String name = "null";
	private int points = 0; //所持ポット
	
	
	private int turns = 0;
	private boolean blocked = false; //被ダメージを1にする
	
	private int buffTurns = 0;    //op攻撃のスキルを使用して何ターン目かつかう
	private int shieldTurns = 0;  //op防御スキルを使用して何ターン目かつかう
	
	//戦闘中の座標
	private int posX = 0;
	private int posY = 0;
	
	private int[] moveDelta = new int[2]; //移動量設定
	/**
	 * Supplies the leader's skill level in computeDamage and shows floating text for skill 0.
	 */
	private GameScreen owner;
	
	public BattleState( GameScreen owner ) {
		this.owner = owner;
		// Starts with no equipment and no points.
		reset();
	}

	/** 装備とポットをクリア */
	void reset(){
		for( int i = 0 ; i < equipped.length ; i++ ) equipped[i] = -1;
		points = 0;
	}

	/** ランク算出 */
	int getRank(){
		// Integer division: a level value of 200 gives rank 1, 750 gives 650/100 = 6, and 100 to
		// 199 give 0.
		return (getStatCurrent(1)-100)/100;
	}
	
	/** 戦闘用フラグ初期化 */
	void clearBattleFlags(){
		// Leaves buffTurns and shieldTurns untouched, so buffs still running when a battle ends
		// carry into the next one.
		turns = 0;
		blocked = false;
		selectedSkill = -1;
		hitBonus = -1;
		targetId = -1;
		extraItem = -1;
		commandChosen = false;
		attackDone = false;
	}

	void setPosition(int x, int y){
		this.posX = x;
		this.posY = y;
	}
	void addPosX(int x){
		this.posX += x;
	}
	int getPosX(){
		return this.posX;
	}
	int getPosY(){
		return this.posY;
	}
	void setMoveDelta(int[] delta){
		this.moveDelta = delta;
	}
	void setup( int slot, String name, int step ){
		this.slot = slot;
		this.name = name;
		// Passing 0 makes step 1 and takes the first-run branch.
		this.step = step + 1;
		if( this.step == 1 ){
			//最初のスタート
			skillData[0][0] = 0;
		}else{
			//二週目以降
			points = 0;
			// Later runs unlock skills 2 and 3 instead of 0 and drop unspent points.
			skillData[2][0] = 0;
			skillData[3][0] = 0;
			// レベルアップ
			int rankUp = 6;//lvランクアップ
			// Each later run adds 12 to all four attributes. The lines below then rebuild the
			// derived stats from the new levels.
			for( int i = 0 ; i < attributes.length ; i++ ) attributes[i] += rankUp * 2;
			statValues[0][0] = rankUp;
			// Level value becomes 700, which getRank reads as rank 6.
			statValues[1][0] = rankUp * 100 + 100;//lv
			// Current hp and ap are refilled to their new maxima, while the back hp row only gets
			// a new max and keeps its current value.
			statValues[2][0] = attributes[1]*20;//現
			statValues[2][1] = attributes[1]*20;//hp
			statValues[3][0] = attributes[3]*5;//現
			statValues[3][1] = attributes[3]*5;//ap
			statValues[4][0] = attributes[0]*5;//攻
			statValues[5][0] = attributes[1]*5;//速
			statValues[6][0] = attributes[2]*5;//防
			statValues[7][0] = attributes[2]*5;//守
			statValues[8][1] = attributes[0]*20;//バックhp
			GameScreen.sceneTimer += 5;
		}
		// Every setup leaves the combatant inactive until setActive(true).
		active = false;
	}
	boolean isActive(){ return active; }
	void setActive( boolean active ){ this.active = active; }
	void setAttribute( int attribute, int value ){ attributes[attribute] = value; }
	int getSlot(){ return slot; }
	void clearSlot(){
		//廃業処理
		slot = -1;
		// Dropping the slot also leaves current hp at 1 rather than 0.
		statValues[2][0]=1;
	}

	void unlockSkill( int n ){ skillData[n][0] = 0; }
	int getStep(){ return step; }
	String getName(){ return name; }
	void setSlot( int slot ){ this.slot = slot; }
	void setStep( int step ){ this.step = step; }
	void setName( String name ){ this.name = name; }

	void addTurns( int t ){ turns += t; }
	int getPendingValue(){ return pendingValue; }
	
	void finishAttack(){ attackDone = true; }
	boolean hasAttacked(){ return attackDone; }

	void addSkillExp( int n ){ skillData[n][1] += 10; }
	/**
	 * Writes either field of a skill pair, param 0 for state and 1 for exp, truncating value to
	 * short.
	 */
	void setSkillData( int n, int value, int param ){ skillData[n][param] = (short)value; }

	/** ダメージ計算 */
	int computeDamage( int attackPower, int defenseRate ){
		int dmg = 0;
		// Row 7 is the threshold for the defenseRate scaling, and row 5 plus buffs and equipment
		// forms acc, the term that shrinks the hit below.
		int def = getStatCurrent(7);
		int acc = getStatCurrent(5);
		
		//攻撃バフがある場合
		if( buffTurns > 0 ){
			// While the attack buff lasts it also adds rank*50 here, but buffTurns is only counted
			// down in computeAttackDamage.
			int rank = (skillData[5][1]+100)/100;
			acc += rank*50;
		}
		
		acc += getAttackBonus();
		def += getWeaponBonus();
		
		// Falloff is attackPower squared over attackPower squared plus acc squared, in percent.
		// With attackPower 100 and acc 100 this gives 100 * 50 = 5000, and the /100 leaves 50.
		// With acc 0 the full 100 remains.
		int pow = attackPower * ( attackPower*attackPower * 100 / ( attackPower*attackPower + acc*acc ) );
		// For def 50 and defenseRate 25, the 5000 above halves to 2500 before the /100, giving 25.
		if( defenseRate < def ) pow = pow * defenseRate / def;
		pow /= 100;

		// Skill 7 cuts the hit by 15 percent per level the owner reports for skill 7: with level
		// 2, a hit of 50 loses 15 and becomes 35.
		if( selectedSkill == 7 ){
			int cut = owner.getLeaderSkill(7) * 15;
			pow -= pow * cut / 100;
			//スキルの選択を解除
			selectedSkill = -1;
		}

		//最低1は必ずダメージ
		if ( pow < 1 ) pow = 1;
		//防御のばあい
		if ( blocked ) pow = 1;
		
		//hpを減らす
		changeStat( 2, -pow );
		// Returns pow whole even when changeStat floors hp at 0.
		return pow;
	}
	/** 装備ボーナス算出(数値だけ)*/
	int getWeaponBonus(){
		int bonus = 0;
		// Only slot 1 counts. Column 2 equal to 7 adds column 3, and column 5 equal to 2 adds
		// column 6 times 5; one item can trigger both.
		if ( equipped[1] != -1 && GameScreen.itemTable[equipped[1]][2] == 7 ){
			bonus += GameScreen.itemTable[equipped[1]][3];
		}
		if ( equipped[1] != -1 && GameScreen.itemTable[equipped[1]][5] == 2 ){
			bonus += GameScreen.itemTable[equipped[1]][6] * 5;
		}
		return bonus;
	}
	/** 装備ボーナス算出(数値だけ) */
	int getArmorBonus(){
		int bonus = 0;
		// Any slot 1 item with column 5 set adds column 6 times 5, which overlaps getWeaponBonus's
		// second case when column 5 is 2.
		if ( equipped[1] != -1 && GameScreen.itemTable[equipped[1]][5] != -1 ){
			bonus = GameScreen.itemTable[equipped[1]][6] * 5;
		}
		return bonus;
	}
	/** 攻撃ボーナス算出(数値だけ) */
	int getAttackBonus(){
		int bonus = 0;
		// Slot 0 adds column 3 whatever its type, slot 1 adds it only when column 2 is 5, and slot
		// 2 adds column 6 times 5 when column 5 is 1.
		if ( equipped[0] != -1 && GameScreen.itemTable[equipped[0]][2] != -1 ){
			bonus += GameScreen.itemTable[equipped[0]][3];
		}
		if ( equipped[1] != -1 && GameScreen.itemTable[equipped[1]][2] == 5 ){
			bonus += GameScreen.itemTable[equipped[1]][3];
		}
		if ( equipped[2] != -1 && GameScreen.itemTable[equipped[2]][5] == 1 ){
			bonus += GameScreen.itemTable[equipped[2]][6] * 5;
		}
		return bonus;
	}
	/** 防御ボーナス算出(数値だけ) */
	int getDefenseBonus(){
		int bonus = 0;
		// Mirrors getAttackBonus with slots 0 and 2 swapped: slot 2 gives column 3, and slot 0
		// gives column 6 times 5 when column 5 is 0.
		if ( equipped[2] != -1 && GameScreen.itemTable[equipped[2]][2] != -1 ){
			bonus += GameScreen.itemTable[equipped[2]][3];
		}
		if ( equipped[0] != -1 && GameScreen.itemTable[equipped[0]][5] == 0 ){
			bonus += GameScreen.itemTable[equipped[0]][6] * 5;
		}
		return bonus;
	}
	/** ダメージ計算（防御側） */
	int computeAttackDamage( int attackPower, int defenseRate ){
		// Row 4 is the base, raised by the selected skill, timed buffs, a used item and equipment
		// before the same falloff as computeDamage.
		int acc = getStatCurrent(4);
		int n;
		//選択スキルがある場合
		if ( selectedSkill != -1 ){
			//消費ap
			changeStat( 3, -GameScreen.learnCosts[selectedSkill][0] );
			
			//skill rank
			int rank = (skillData[selectedSkill][1]+100)/100;
			//skill use rank up
			skillData[selectedSkill][1] += 10;
			//rank max
			if ( rank > 5 ) rank = 5;
			
			// AP is spent and exp raised before the switch, but rank comes from the exp before
			// this use, capped at 5: exp 590 gives rank 6, which is capped to 5.
			switch( selectedSkill ){
				case 0:
					n = rank*20;
					// Skill 0 deals nothing. itemTable.length, one past the last index, means
					// nothing is found. It is replaced by a random index with a chance of about
					// rank*20 percent, and the owner shows the result either way.
					int itemId = GameScreen.itemTable.length;
					//skill level probability
					if ( n >= Math.abs( random.nextInt()%100 ) )
						itemId = Math.abs( random.nextInt() % GameScreen.itemTable.length );
					
					owner.addFloatingText( posX, posY, itemId );
					//アイテムの取得
					if ( itemId < GameScreen.itemTable.length ){
						GameScreen.itemCounts[itemId]++;
					}
					
					return 0;
				case 1:
					// Case 1 doubles acc after adding 60 - rank*20: rank 1 with acc 100 gives
					// (100+40)*2 = 280, and rank 5 gives (100-40)*2 = 120.
					n = acc - ( rank*20-60 );
					acc =  n*2;
					break;
				case 2:
					acc += rank*20;
					break;
				case 5: //攻撃バフ
					acc += rank*50;
					break;
				case 6:
					acc += 500;
					break;
				case 9: //防バフ
					acc += acc * ( rank*15 ) / 100;
					break;
			}
			//スキルの選択を解除
			selectedSkill = -1;
		}
		
		//攻撃を上げる
		int rank = (skillData[5][1]+100)/100;
		// selectSkill(5) sets 4. The using turn already got case 5's boost, so this step drops 4
		// to 3 without adding; the next three calls each add rank*50 and count down to 0.
		if ( buffTurns > 0 && buffTurns <= 3 ){
			acc += rank*50;
			buffTurns--;
		}
		if ( buffTurns == 4 ){
			buffTurns--;
		}
		
		//防御を上げる
		rank = (skillData[9][1]+100)/100;
		// The defence buff starts from 3 the same way: the using turn gets case 9, and then two
		// more calls add rank*15 percent.
		if ( shieldTurns > 0 && shieldTurns <= 2 ){
			acc += acc * ( rank*15 ) / 100;
			shieldTurns--;
		}
		if ( shieldTurns == 3 ){
			shieldTurns--;
		}
		
		//アイテム使用時
		if ( extraItem != -1 ){
			acc += GameScreen.itemTable[extraItem][3];
		}
		
		acc += getDefenseBonus();
	
		// Same falloff as computeDamage with the roles swapped: acc 100 against attackPower 100
		// gives 100 * 50 / 100 = 50.
		int df = acc * ( acc*acc * 100 / ( acc*acc + attackPower*attackPower ) );
		df /= 100;
		// The floor of 1 is applied here and again after the defence scaling, since integer
		// scaling can round to 0.
		if ( df == 0 ) df = 1;
		
		int defense = getStatCurrent(6) + getArmorBonus();
		// Scaled only when own row 6 plus the armor bonus is below defenseRate.
		if( defense < defenseRate ) df = df * defense / defenseRate;
		
		if ( df == 0 ) df = 1;
		
		return df;
	}
	/** 被ダメージを1にする */
	void defend(){ blocked = true; }

	/** 道具設定 */
	void setExtraItem( int itemId ){ extraItem = itemId; }

	int getPoints(){ return points; }
	void setPoints( int points ){ this.points = points; }

	void selectSkill( int skillId ){
		selectedSkill = skillId;
		switch( skillId ){
			// Choosing 5 or 9 restarts the matching counter, so reselecting it during a running
			// buff extends the buff.
			case 5:
				//4ターンにする
				buffTurns = 4;
				break;
			case 9:
				shieldTurns = 3;
				break;
		}
	}

	int getSelectedSkill(){ return selectedSkill; }
	boolean isCommandChosen(){ return commandChosen; }
	void setTarget( int targetId ){
		this.targetId = targetId;
		// Choosing a target is what marks the command as chosen.
		commandChosen = true;
	}
	void setHitBonus( int bonus ){ hitBonus = bonus; }
	int getHitBonus(){ return hitBonus; }

	int getTargetId(){ return targetId; }
	int getEquipped( int n ){ return equipped[n]; }
	void advancePosition(){
		posX += moveDelta[0];
		posY += moveDelta[1];
	}
	void advanceY(){ posY += moveDelta[1]; }
	void setEquipped( int n, int itemIndex ){ equipped[n] = itemIndex; }
	int getSkillState( int n ){ return skillData[n][0]; }
	int getSkillExp( int n ){ return skillData[n][1]; }
	void addAttribute( int attribute, int value ){
		//上限判定
		if ( attributes[attribute] == 100 ) return;
		// Points are charged for the clipped amount: an attribute of 95 with value 10 adds 5 and
		// takes 5 points.
		if ( attributes[attribute]+value > 100 ) value = 100-attributes[attribute];
		
		//ベーススキルレベルUP
		attributes[attribute] += value;
		points -= value;
		
		switch ( attribute ){
		case 0:
			// Each point gives 5 attack and 20 back hp max; current values are left unchanged.
			statValues[4][0] += value*5;
			statValues[8][1] += value*20;
			//上限値
			if ( statValues[8][1] > statValues[8][2] ) statValues[8][1] = statValues[8][2];
			break;
		case 1:
			//hp max
			statValues[2][1] += value*20;
			// Max hp is capped at the row's third value, which is 1000 as built.
			if ( statValues[2][1] > statValues[2][2] ) statValues[2][1] = statValues[2][2];
			statValues[5][0] += value*5;
			break;
		case 2:
			//防御も
			statValues[6][0] += value*5;
			statValues[7][0] += value*5;
			break;
		case 3:
			//ap
			statValues[3][1] += value*5;
			if ( statValues[3][1] > statValues[3][2] ) statValues[3][1] = statValues[3][2];
			break;
		}
		
	}

	int getLevelUps( int exp ){
		// The level's progress within its current hundred is added first. For level 250 and
		// exp 80, (80+50)/100 gives 1.
		return ( exp + (statValues[1][0]-100)%100 )/100;
	}

	void changeStat( int statId, int value ){
		if ( statId == 1 ){
			int lv = statValues[statId][0];
			// Only the level row earns points, 2 per hundred crossed, counting progress already
			// made in the current hundred: from 180, adding 150 gives (150+80)/100 = 2, so 4
			// points.
			int level = (value+(lv-100)%100)/100;
			//所持ポットを更新
			points += level*2;
		}
		statValues[statId][0] += value;
		// Hp, ap and back hp cannot exceed their max, and every row floors at 0, so damage past
		// zero is lost.
		if ( statId == 2 || statId == 3 || statId == 8 ){
			//max以上にはなり得ない
			if ( statValues[statId][0] > statValues[statId][1] ) statValues[statId][0] = statValues[statId][1];
		}
		if ( statValues[statId][0] < 0 ) statValues[statId][0] = 0;
	}

	void setStatValue( int statId, int stat, int param ){
		statValues[statId][param] = stat;
	}
	int getAttribute( int attribute ){ return attributes[attribute]; }
	int getStatCurrent( int statId ){ return statValues[statId][0]; }
	int getStatLimit( int statId ){ return statValues[statId][1]; }
	void addStatLimit( int statId, int value ){
		statValues[statId][1]+=value;
	}
}
