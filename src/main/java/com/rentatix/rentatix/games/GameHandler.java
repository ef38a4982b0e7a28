/*
 * Callbacks that controllers use to show banners, scores and end screens, with gameId taken from
 * the controller's game constants.
 */
package com.rentatix.rentatix.games;

public interface GameHandler {
	void displayBanner(int gameId);
	void updatePlayerScore(int player1, int player2);
	void displayEndScore(int gameId,boolean restart);
}
