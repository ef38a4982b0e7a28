/*
 * Reloads the channel list each time the activity resumes, and serves as the reload target after
 * network errors.
 */
package com.rentatix.rentatix.channellist;

import com.rentatix.rentatix.interfaces.ReloadableActivity;

public abstract class ChannelsListView extends ChannelsListActivity implements ReloadableActivity
{

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }


    /**
     * @see com.rentatix.rentatix.interfaces.ReloadableActivity#reload()
     */
	public void reload()
    {
        // Starts a new load job; results from earlier jobs are then discarded by the jobID check.
        progressTask.execute();
    }

}
