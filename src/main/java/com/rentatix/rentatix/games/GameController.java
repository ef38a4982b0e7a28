/*
 * Base for per-game controllers: it holds the handler list that subclasses share and sends score
 * updates to each handler in list order.
 */
package com.rentatix.rentatix.games;

import java.util.List;

public abstract class GameController {
	public static int FOOTBALL = 0;
	public static int AIR_HOCKEY = 1;
	List<GameHandler> notifiers;
	public GameController(List<GameHandler> notifiers){
		this.notifiers = notifiers;
		// Runs the subclass override before the subclass constructor body, so only notifiers, set
		// just above, is ready then.
		displaySplash(false);
	}

	public void displayScore(int player1,int player2){
		for(GameHandler notifier:notifiers){
			notifier.updatePlayerScore(player1, player2);
		}
	}

	public abstract void displaySplash(boolean restart);
	
	public void displayEndScore(boolean restart) {
		if(restart)
			displaySplash(restart);
	}

}
