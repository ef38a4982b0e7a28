/*
 * Football controller that tags each banner and end-score call to its handlers with the football
 * id.
 */
package com.rentatix.rentatix.games;

import java.util.List;

public class FootballController extends GameController{

	public FootballController(List<GameHandler> notifiers) {
		super(notifiers);
	}

	@Override
	public void displaySplash(boolean restart) {
		for(GameHandler notifier:notifiers){
			notifier.displayBanner(FOOTBALL);
		}
	}

	@Override
	public void displayEndScore(boolean restart) {
		for(GameHandler notifier:notifiers){
			notifier.displayEndScore(FOOTBALL, restart);
		}
		// The parent re-shows the splash only when restart is true, after every handler has shown
		// the score.
		super.displayEndScore(restart);
	}
}
