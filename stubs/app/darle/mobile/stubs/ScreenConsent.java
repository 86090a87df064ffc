/*
 * A run passes answer() to the code as the consent result. Every callback added through start or
 * registerCallback hears onStop, and only on the first stop.
 */
package app.darle.mobile.stubs;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's screen-capture consent and the projection token behind it, which only
 * a device's SystemUI and system server give: {@link #answer()} is the consent screen's result
 * when the user allows capture, and this binder is the projection it grants. Stopping it tells
 * the projection's callbacks, as the system does.
 */
public class ScreenConsent extends IMediaProjection.Stub {
  private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
  private volatile boolean valid = true;

  public Intent answer() {
    Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, this);
    return new Intent().putExtras(extras);
  }

  @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }

  @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }

  @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }

  @Override
  public void stop() throws RemoteException {
    if (!valid) return;
    valid = false;
    for (IMediaProjectionCallback callback : callbacks) callback.onStop();
  }

  @Override public boolean isValid() { return valid; }

  @Override public int applyVirtualDisplayFlags(int flags) { return flags; }

  @Override public boolean canProjectAudio() { return false; }

  @Override public boolean canProjectVideo() { return true; }

  @Override public boolean canProjectSecureVideo() { return false; }

  @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }

  @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}

  @Override public int getTaskId() { return -1; }

  @Override public void setTaskId(int task) {}

  @Override public void notifyVirtualDisplayCreated(int display) {}
}
