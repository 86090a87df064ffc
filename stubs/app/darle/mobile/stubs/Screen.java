/*
 * Replaces VirtualDisplay and the reader's images. show keeps one decoded picture for all
 * displays, setSurface paints it, and getPlanes samples it.
 */
package app.darle.mobile.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's screen behind a media projection, which Robolectric does not draw:
 * when a surface is attached to a virtual display it draws the picture that the run supplied (a
 * PNG) into that surface, and the frame that an ImageReader then hands out holds that picture's
 * pixels, scaled to the reader's size, in rows padded to 64 bytes as a device's buffers are.
 */
@Implements(VirtualDisplay.class)
public class Screen {
  private static volatile Bitmap picture;
  @RealObject private VirtualDisplay display;

  /** Puts the PNG on screen; null leaves the screen blank, as an app that forbids capture does. */
  public static void show(InputStream png) {
    picture = png == null ? null : BitmapFactory.decodeStream(png);
  }

  @Implementation
  protected void setSurface(Surface surface) {
    reflector(DisplayReflector.class, display).setSurface(surface);
    // A device keeps the surface fed with live screen content; this stub draws the picture once,
    // when the main looper next runs.
    if (surface == null || picture == null) return;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!surface.isValid()) return;
      Canvas canvas = surface.lockCanvas(null);
      canvas.drawBitmap(picture, 0, 0, null);
      surface.unlockCanvasAndPost(canvas);
    });
  }

  @ForType(VirtualDisplay.class)
  interface DisplayReflector {
    @Direct
    void setSurface(Surface surface);
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
  public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() throws ReflectiveOperationException {
      int width = image.getWidth(), height = image.getHeight(), stride = (width * 4 + 63) / 64 * 64;
      ByteBuffer buffer = ByteBuffer.allocateDirect(stride * height).order(ByteOrder.nativeOrder());
      for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++)
          buffer.putInt(y * stride + x * 4, picture.getPixel(x * picture.getWidth() / width, y * picture.getHeight() / height));
      Constructor<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane")
          .getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
      plane.setAccessible(true);
      return new Image.Plane[] {(Image.Plane) plane.newInstance(image, stride, 4, buffer)};
    }
  }
}
