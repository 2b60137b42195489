package com.ixvatro.common.util;

import com.ixvatro.common.util.MainLoop.HeartbeatListener;

public interface IMainLoop {

	public void addListener(HeartbeatListener l);

	public void removeListener(HeartbeatListener l);

	public void setPeriod(long period);
}
