package hal8999.pcm8001;

/***
 * GUIcontroller
 */
public final class GUIcontroller implements Runnable {

// Class Variables
/**
 * GUIインスタンスへの参照
 */
private pcm8001GUI gui;
/***
 * 現在のコントローラーステータス
 */
private int state;

/***
 * this方式のインスタンス生成
 */
public GUIcontroller (pcm8001GUI gui, int state) {

	this.gui   = gui;
	this.state = state;
}

/***
 * Implements java.lang.Runnable
 */
public void run() {

	// Runs on the event thread when posted with invokeLater; GUIupdate interprets the state code.
	gui.GUIupdate(state);
}

} // End Of GUIcontroller Class
