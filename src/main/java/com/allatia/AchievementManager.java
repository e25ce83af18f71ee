/*
 * Contract for an achievement and leaderboard handler: setup with ids and a retry wait, parameter
 * handling, stop.
 */
package com.allatia;

public interface AchievementManager {
	boolean Initialize(JNexusInterface context, 
			String achievementId, 
			String leaderboardId, 
			String leaderboardName,
			long minWaitRetryMS);

	void PrintDebug(String message);
	String ProcessParameter(String parameter);
	void onStop();

}
