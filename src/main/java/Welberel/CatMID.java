/*
 * MIDlet entry point that creates the game canvas on the first startApp and shuts down through
 * exitGame. The static app and game fields let other classes reach the display and the game.
 * getDisplay relies on app, which the constructor sets and exitGame clears.
 */
package Welberel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 概要：アプリケーションメインクラス
 */
public class CatMID extends MIDlet {
    /* フィールド */
    static CatMID app;   // MIDlet インスタンス
    static MainCanvas game = null;   // ゲームクラス
    // コンストラクタ
    public CatMID(){ app = this; }
    /**
     アプリケーション開始(起動時＆再開時に呼び出される)
     */
    public void startApp(){
        // メインクラス生成＆起動
        if(game == null){
            // startApp also runs on resume, so the null check keeps one MainCanvas for the
            // MIDlet's life.
            game = new MainCanvas(this); //開始
            game.setDisplay(game);
        }
    }
    // ディスプレイ取得
    static Display getDisplay(){
        return Display.getDisplay(app);
    }
    // アプリケーション中断(一時停止)
    public void pauseApp(){}
    // アプリケーション終了
    public void destroyApp(boolean unconditional){}
    // アプリケーション強制終了
    public static void exitGame(){
        // ゲームを停止する
        game.quit();
        // アプリケーション停止
        app.destroyApp(true);
        // destroyApp is empty, so game.quit is the only cleanup before the platform is told the
        // MIDlet has ended.
        app.notifyDestroyed();
        app = null;
    }
}
