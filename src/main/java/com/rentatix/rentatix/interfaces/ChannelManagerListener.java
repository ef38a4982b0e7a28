/*
 * Notified about a collection of Channel objects: version change, update, addition or removal of
 * one channel, plus reordering and clearing of all channels.
 */
package com.rentatix.rentatix.interfaces;

import com.rentatix.rentatix.Channel;

public interface ChannelManagerListener {
	
	public void channelVersioned(Channel channel);
	public void channelUpdated(Channel channel);
	public void channelsReordered();
	public void channelAdded(Channel channel);
	public void channelRemoved(Channel channel);
	public void channelsCleared();
}
