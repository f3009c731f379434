/*
 * Opens a device camera through the legacy android.hardware.Camera API, tunes its preview size,
 * frame-rate range and focus toward the desired values, and wires it to a frame callback, a
 * capture thread and an on-screen preview. The expected order is construct, set the desired
 * values, initialize, then start and stop as needed, and finally destroy. The constructor checks
 * the camera permission, builds the preview, reads the display and creates the orientation
 * listener; initialize stores the event sink and enables that listener. The capturing,
 * threadFinished and lock fields coordinate shutdown with the capture thread, and display rotation
 * feeds setRotation, which turns the camera and preview.
 */
package fm.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class AndroidCapturer {

    Camera camera = null;


    /**
     * Set by initialize as 1000 divided by the desired frame rate, so 30 fps gives about 33.3 ms.
     */
    float frameIntervalMs = 0;

    long lastFrameTime = -1;

    boolean capturing = false;

    boolean threadFinished = true;

    Thread captureThread;

    Object lock = new Object();

    /**
     * The fields without a modifier are package-private, so other classes in fm.video can read and
     * change them directly.
     */
    byte[] frameBuffer = null;

    CaptureEvent captureEvent;

    AndroidPreview preview = null;

    int displayOrientation = 0;

    /**
     * -1 matches no Surface rotation constant, so the next setRotation call always recomputes the
     * orientation.
     */
    private int lastRotation = -1;

    Display display;

    private int deviceNumber;

    private int desiredWidth;

    private int desiredHeight;

    private int desiredDeviceNumber;

    private int desiredFrameRate;

    private String label;

    private boolean isMuted;

    private boolean isPreviewMuted;

    private OrientationEventListener orientationListener;

    public Camera getCamera()
    {
        return this.camera;
    }

    public boolean getIsMuted()
    {
        return isMuted;
    }

    public boolean getIsPreviewMuted()
    {
        return isPreviewMuted;
    }

    public int getDesiredDeviceNumber()
    {
        return this.desiredDeviceNumber;
    }

    public int getDesiredWidth()
    {
        return this.desiredWidth;
    }

    public int getDesiredHeight()
    {
        return this.desiredHeight;
    }

    public int getDesiredFrameRate()
    {
        return this.desiredFrameRate;
    }

    public void setIsMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    public void setIsPreviewMuted(boolean isPreviewMuted) {
        this.isPreviewMuted = isPreviewMuted;
        if(preview != null) {
            try{
                preview.setMuted(this.isPreviewMuted);
            }
            catch (Exception ex){
                captureEvent.onErrorMessageLogged(
                        String.format(Locale.getDefault(),
                                "Could not mute or unmute preview. %s",
                                ex.getMessage()
                        ));
            }
        }

    }

    public void setDesiredDeviceNumber(int desiredDeviceNumber) {
        this.desiredDeviceNumber = desiredDeviceNumber;
    }

    public void setDesiredWidth(int width) {
        this.desiredWidth = width;
    }

    public void setDesiredHeight(int height) {
        this.desiredHeight = height;
    }

    public void setDesiredFrameRate(int frameRate) {
        this.desiredFrameRate = frameRate;
    }

    public int getDeviceNumber()
    {
        return this.deviceNumber;
    }

    /**
     * Each array index is the camera id, so names[i] can be passed back as a device number.
     */
    public String[] getDeviceNames() {
        int cameraCount = Camera.getNumberOfCameras();
        String[] names = new String[cameraCount];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i=0; i<cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                names[i] = "Rear Camera";
            else if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                names[i] = "Front Camera";
            else
                names[i] = "Camera";
        }
        return names;
    }

    public String getLabel()
    {
        return this.label;
    }

    public Object getPreviewControl(){
        return preview.getControl();
    }

    /**
     * Falls back to 0 when no front camera exists, so callers cannot tell "not found" from camera
     * 0.
     */
    public int getFrontDeviceNumber(){
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i=0; i<Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    public int getRearDeviceNumber(){
        Camera.CameraInfo info = new Camera.CameraInfo();
        for(int i=0; i<Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * start logs through captureEvent, so this must run before start.
     */
    public void initialize(CaptureEvent captureEvent) {
        this.captureEvent = captureEvent;
        this.frameIntervalMs = 1000.0f / this.getDesiredFrameRate();

        if(orientationListener.canDetectOrientation())
            orientationListener.enable();
        else
            captureEvent.onErrorMessageLogged("Orientation event listener cannot detect orientation changes!");
    }

    public void destroy()
    {
        if(orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Applies the new frame callback and rotation only after parameters are set, and returns true
     * once the camera is open.
     */
    public boolean start()
    {
        int devNum = findCameraIndex();
        if(devNum == -1)
            return false;

        deviceNumber = devNum;
        // Camera.open throws a RuntimeException if the camera is in use or unavailable; that
        // exception is not caught here.
        camera = Camera.open(devNum);

        // The capture thread starts before the preview parameters are applied, using the desired
        // width and height rather than the size chosen below.
        startCaptureThread();

        // Set Camera Preview FPS and Size
        Camera.Parameters params = camera.getParameters();
        params.setPreviewFormat(ImageFormat.NV21);

        // Try to find the resolution closest to what we need
        Camera.Size closestSize = null;
        int widthHeightDiff = -1;
        // Distance is the sum of the width and height gaps; for a 640x480 request, 1280x720 scores
        // 640+240=880 and 640x480 scores 0. The strict "<" keeps the first of equally close sizes.
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Get the difference between the requested width and height and the camera-reported sizes
            int diff = Math.abs(size.width - this.getDesiredWidth()) +
                    Math.abs(size.height - this.getDesiredHeight());
            // If the difference is smaller than what we already have, then we are closer to what we want
            if (widthHeightDiff == -1 || diff < widthHeightDiff) {
                // Make this the closest resolution
                closestSize = size;
                // Set the new diff
                widthHeightDiff = diff;
            }
        }
        if (closestSize != null) {
            captureEvent.onInfoMessageLogged(String.format(
                    Locale.getDefault(),
                    "Setting camera preview size - %dx%d",
                    closestSize.width, closestSize.height));
            params.setPreviewSize(closestSize.width, closestSize.height);
        }

        // Pick the FPS that is closest to what we asked for
        int[] closestRange = null;
        int minDiff = -1;
        // The camera reports FPS ranges scaled by 1000, so 30 fps is compared as 30000; range
        // [15000,30000] scores 15000 and [30000,30000] scores 0.
        for (int[] range : params.getSupportedPreviewFpsRange()) {
            // Get difference between preview FPS requested and this range minimum and maximum
            int diff = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] - this.getDesiredFrameRate() * 1000) +
                    Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - this.getDesiredFrameRate() * 1000);
            // If this has a smaller difference than what we already have, make this our closest range.
            if (minDiff == -1 || diff < minDiff) {
                closestRange = range;
                minDiff = diff;
            }
        }
        if (closestRange != null) {
            captureEvent.onInfoMessageLogged(String.format(
                    Locale.getDefault(),
                    "Setting camera FPS range - min %d, max %d",
                    (int)(closestRange[0] / 1000f), (int)(closestRange[1] / 1000f)));
            params.setPreviewFpsRange(closestRange[0], closestRange[1]);
        }

        // Find a continuous focus mode
        String bestMode = null;
        // If continuous video focus is missing, the focus mode stays at the camera's default.
        for(String m : params.getSupportedFocusModes()) {
            // Only the continuous video focus mode is used, if supported
            if (m.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                bestMode = m;
            }
        }

        if(bestMode != null) {
            captureEvent.onInfoMessageLogged(
                    String.format(
                            Locale.getDefault(),
                            "Setting camera focus mode - %s",
                            bestMode));
            params.setFocusMode(bestMode);
        }

        // The handler gets params before setParameters, so any change it makes to them is applied
        // on the next line.
        captureEvent.onCameraParameters(params);
        camera.setParameters(params);
        camera.setPreviewCallback(new PreviewFrameCallback(this));

        label = camera.toString();

        if(preview != null)
            preview.setCamera(camera);
        // Resetting forces setRotation to recompute even when the display has not turned, because
        // the newly opened camera may face a different way.
        lastRotation = -1;
        setRotation(display);

        return true;
    }

    /**
     * Clearing the preview callback before release stops frames from arriving for a released
     * camera; the capture thread is stopped last.
     */
    public void stop()
    {
        if(preview != null)
            preview.setCamera(null);

        if(camera != null)
        {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        stopCaptureThread();
    }

    /**
     * Throws when the CAMERA permission is not granted.
     */
    public AndroidCapturer(Context context, Scale previewScale, TextureView view) throws Exception
    {
        // Make sure we have permission to capture video on this device
        if (context != null)
        {
            if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                throw new Exception("Video capture permission has not been granted. Please add " +
                        "android.permission.CAMERA to your application manifest.");
            }
        }

        // When the TextureView leaves its window, the preview is disposed and nulled, so later
        // setters and start skip it.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View view) {
                // Do nothing
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Remove preview from texture view - the Surface will be destroyed soon
                if(preview != null) {
                    preview.dispose();
                    preview = null;
                }
            }
        });

        preview = new AndroidPreview(context.getApplicationContext(), previewScale, view);

        // Get the current display
        WindowManager manager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        display = manager.getDefaultDisplay();
        // At this point no camera is open, so only the preview is rotated, using the info of
        // deviceNumber 0.
        setRotation(display);

        orientationListener = new OrientationListener(this, context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Returns true only when the display rotation differs from the last one handled.
     */
    public boolean setRotation(Display display)
    {
        boolean changed = false;

        int rotation = display.getRotation();

        if(lastRotation != rotation)
        {
            changed = true;

            lastRotation = rotation;

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(deviceNumber, info);

            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

            int previewOrientation;
            // Front cameras are mirrored, so the sum is inverted; a front camera at 270 with the
            // display at 0 gives displayOrientation 270 and previewOrientation 90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (info.orientation + degrees) % 360;
                previewOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
            } else {  // back-facing
                // Adding 360 keeps the result non-negative; a back camera at 90 with the display
                // at 90 gives (90-90+360)%360 = 0.
                previewOrientation = (info.orientation - degrees + 360) % 360;
                displayOrientation = previewOrientation;
            }

            // Fix orientation
            if (camera != null)
            {
                camera.setDisplayOrientation(previewOrientation);
            }

            if (preview != null)
            {
                preview.setCameraRotation(previewOrientation);
            }
        }

        return changed;
    }

    private void startCaptureThread()
    {
        capturing = true;
        threadFinished = false;

        int width = this.getDesiredWidth();

        int height = this.getDesiredHeight();

        // The thread receives this capturer, so it shares the fields above, including capturing
        // and lock.
        captureThread = new CaptureThread(this, width, height);
        captureThread.start();
    }

    /**
     * A desired number inside [0, cameraCount) is used as is and one outside falls back to 0; -1
     * means the first front camera, or 0 if there is none. With two cameras, a desired 5 yields 0.
     */
    private int findCameraIndex()
    {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        if(this.getDesiredDeviceNumber() != -1)
        {
            for(int i=0; i<cameraCount; i++)
            {
                if (i == this.getDesiredDeviceNumber()) {
                    return i;
                }
            }
        }
        else
        {
            for(int i=0; i<cameraCount; i++)
            {
                Camera.getCameraInfo(i, info);
                if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    return i;
            }
        }

        return 0;
    }

    /**
     * Blocks the caller until threadFinished becomes true.
     */
    private void stopCaptureThread()
    {
        capturing = false;
        while (!threadFinished)
        {
            synchronized(lock)
            {
                // notify wakes a thread waiting on lock so it can see capturing is false; the loop
                // repeats this every 10 ms in case the thread was not waiting yet.
                lock.notify();
            }

            try
            {
                Thread.sleep(10);
            }
            catch(Exception e)
            {

            }
        }
    }
}
