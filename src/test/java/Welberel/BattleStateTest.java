/*
 * Checks BattleState's numbers directly, with no phone running. Each test builds its own hero
 * through hero() and asserts exact results from the damage, skill, experience and attribute calls.
 * The test messages name stat 1 as experience and stat 3 as 内力.
 */
package Welberel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The damage and level-up arithmetic that battles rest on. */
public class BattleStateTest {
    /**
     * Every test starts from this setup, so the expected numbers rest on it. For example, stat 2
     * reads 93 after the first 7-point hit, which means the hero starts with 100.
     */
    static BattleState hero() {
        BattleState hero = new BattleState(null);
        hero.setup(2, "慕成雪", 0);
        return hero;
    }

    @Test
    public void damageTakenScalesWithDefenceAndIsOneWhenDefending() {
        BattleState hero = hero();
        // 25 * (625 * 100 / 1250) = 1250, cut by defence 15 of 25 to 750, so 7
        assertEquals(7, hero.computeDamage(25, 15));
        // computeDamage also takes the hit off stat 2 as it works it out: 100 - 7 = 93.
        assertEquals(93, hero.getStatCurrent(2));
        // After defend(), even a 500 attack against 500 defence comes out as exactly 1.
        hero.defend();
        assertEquals(1, hero.computeDamage(500, 500));
        hero.changeStat(2, -1000);
        assertEquals("floored at 0", 0, hero.getStatCurrent(2));
    }

    @Test
    public void damageDealtUsesAttackAndSkillsCostInnerPower() {
        BattleState hero = hero();
        // 100 * (10000 * 100 / 10625) / 100
        assertEquals(94, hero.computeAttackDamage(25, 15));
        // Once the skill is learned and selected, the attack also spends 内力: stat 3 drops to 0,
        // and skill 1 gains 10 experience.
        hero.unlockSkill(1);
        hero.selectSkill(1);
        // 双连斩 at rank 1 makes the attack (100 + 40) * 2
        assertEquals(280 * (78400 * 100 / (78400 + 625)) / 100, hero.computeAttackDamage(25, 15));
        assertEquals("50 of 25 内力 spent, floored", 0, hero.getStatCurrent(3));
        assertEquals(10, hero.getSkillExp(1));
        // Sets skill 9's data by hand and selects it. The two calls that follow must return the
        // same damage, as the message states.
        hero.setSkillData(9, 200, 1);
        hero.selectSkill(9);
        int shielded = hero.computeAttackDamage(25, 15);
        assertEquals("狂风诀 keeps its own rank the next turn", shielded, hero.computeAttackDamage(25, 15));
    }

    @Test
    public void experienceRaisesTheRankAndGivesPointsToSpend() {
        BattleState hero = hero();
        assertEquals(1, hero.getRank());
        // Gaining 150 experience reaches rank 2 and gives 2 points. Another 50 brings the points
        // to 4.
        assertEquals("level-ups shown", 1, hero.getLevelUps(100));
        hero.changeStat(1, 150);
        assertEquals(2, hero.getRank());
        assertEquals(2, hero.getPoints());
        hero.changeStat(1, 50);
        assertEquals(4, hero.getPoints());
        // Spending 3 points takes attribute 1 to 8. Through it, the limit of stat 2 becomes 160
        // and stat 5 becomes 40, and 1 point is left.
        hero.addAttribute(1, 3);
        assertEquals(8, hero.getAttribute(1));
        assertEquals(160, hero.getStatLimit(2));
        assertEquals(40, hero.getStatCurrent(5));
        assertEquals(1, hero.getPoints());
        hero.changeStat(2, 1000);
        assertEquals("capped at the limit", 160, hero.getStatCurrent(2));
        // With 100 points, asking for 100 more raises attribute 1 only to its cap of 100. Only the
        // 92 points of room left are charged, so 8 remain.
        hero.setPoints(100);
        hero.addAttribute(1, 100);
        assertEquals("raised to the cap", 100, hero.getAttribute(1));
        assertEquals("charged for the room left", 8, hero.getPoints());
    }
}
