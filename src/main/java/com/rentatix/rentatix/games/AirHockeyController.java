/*
 * Air hockey controller that sends its game id to every handler for banners and end scores.
 */
package com.rentatix.rentatix.games;

import java.util.List;

public class AirHockeyController extends GameController{

	public AirHockeyController(List<GameHandler> notifiers) {
		super(notifiers);
	}

	@Override
	public void displaySplash(boolean restart) {
		for(GameHandler notifier:notifiers){
			notifier.displayBanner(AIR_HOCKEY);
		}
	}

	@Override
	public void displayEndScore(boolean restart) {
		for(GameHandler notifier:notifiers){
			notifier.displayEndScore(AIR_HOCKEY,restart);
		}
		// Comes after the loop, so handlers show the end score before any restart banner.
		super.displayEndScore(restart);
	}
}
