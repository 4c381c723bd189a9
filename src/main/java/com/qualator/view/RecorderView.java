/*
 * A TextureView that shows the front camera's preview, records it with audio to an MPEG-4 file,
 * and plays videos back onto the same surface. initialize must run first: it registers the surface
 * and player listeners, opens the camera and reads the preview size and a low-quality camcorder
 * profile. Preview starts when the surface texture becomes available, and recording hands the
 * unlocked camera to a MediaRecorder. setVideoPath prepares the player asynchronously so
 * onPrepared starts playback. Each stage reapplies a horizontal scale through setFlipZoomCropFlip,
 * which keeps its last flip flag for later calls.
 */
package com.qualator.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.qualator.util.L;

import java.io.IOException;

public class RecorderView extends TextureView implements IRecorderView, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, TextureView.SurfaceTextureListener {

	private MediaPlayer player;
	private MediaRecorder recorder;
	
	private Camera camera;
	private int cameraId;
	
	private Camera.Size previewSize;
	
	private int width;
	private int height;
	private boolean flip;
	private CamcorderProfile profile;
	private int orientation;

	private String outputFile;
	
	public RecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(!isInEditMode()) {
			player = new MediaPlayer(); 
		}
	}

	@Override
	public void initialize(Activity activity, String outputFile) {
		// Set events
		this.setSurfaceTextureListener(this);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		
		// Initialize camera
		Camera.CameraInfo info = new Camera.CameraInfo();
		
		// Takes the first front-facing camera; if none is found, cameraId and orientation keep 0,
		// so camera 0 is opened.
		for(int i=0; i<Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				orientation = info.orientation;
				break;
			}
		}
		camera = Camera.open(cameraId); // open the camera
		
		profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
		
		Camera.Parameters params = camera.getParameters();
		previewSize = params.getPreviewSize();
		
		this.outputFile = outputFile;
	}


	@Override
	public void setVideoPath(String path) {
		L.v("recorderView.setVideoPath");
		
		// Reset returns the player to idle so a new data source can be set even after an earlier
		// playback or error.
		player.reset();
		
		try {
			player.setDataSource(path);
			// Preparation finishes in the background; onPrepared then calls start.
			player.prepareAsync();
		} catch (IOException e) {
			L.e("mediaPlayer.setDataSource()", e);
		}
	}

	@Override
	public void start() {
		L.v("recorderView.start");
		
		// Playback is mirrored and scaled from the recorded frame size, and flip stays true for
		// later preview calls.
		setFlipZoomCropFlip(true, true);
		
		// The player keeps its own hold on the surface, so this one is released once handed on.
		Surface surface = new Surface(getSurfaceTexture());
		player.setSurface(surface);
		surface.release();
		player.start();
	}

	@Override
	public void stop() {
		player.stop();
	}

	@Override
	public void startPreview() {
		L.v("recorder.startPreview");
		
		// Without a surface nothing happens yet; onSurfaceTextureAvailable calls this again once
		// it exists.
		if(getSurfaceTexture()!=null) {
			try {
				
				setFlipZoomCropFlip(flip, false);
				// A sensor orientation of 270 gives a display rotation of 90.
				camera.setDisplayOrientation((orientation+180)%360);
				camera.setPreviewTexture(getSurfaceTexture());
				camera.startPreview();
				
			} catch (IOException e) {
				L.e("camera.setPreviewTexture", e);
			}
		}
	}
	
	@Override
	public void startRecord() {
		L.v("recorder.startRecord");
		
		camera.stopPreview();
		recorder = new MediaRecorder();
		// The camera must be unlocked before setCamera so the recorder can use it; release locks
		// it again.
		camera.unlock();
		
		setFlipZoomCropFlip(flip, true);
		
		// MediaRecorder needs its sources set before the output format, and the output format
		// before encoders and encoding parameters, so this order must be kept.
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		
		recorder.setVideoFrameRate(profile.videoFrameRate);
		recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
		recorder.setVideoEncodingBitRate(profile.videoBitRate);
		recorder.setAudioEncodingBitRate(profile.audioBitRate);
		recorder.setAudioChannels(profile.audioChannels);
		
		recorder.setAudioSamplingRate(profile.audioSampleRate);
		
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		
		recorder.setOutputFile(outputFile);

		// Stores the sensor rotation as a playback hint in the file rather than rotating the
		// frames.
		recorder.setOrientationHint(orientation);
		
		try {
			L.v("recorder.prepare()");
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			L.e("recorder.prepare", e);
		}
	}
	
	
	
	@Override
	public void stopRecord() {
		// Throws when startRecord could not start the recorder.
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			L.e("recorder.stop", e);
		}
		
		camera.stopPreview();
		
	}

	@Override
	public void release() {
		// A recorder exists only after startRecord unlocked the camera, so the camera is locked
		// back before it is released.
		if(recorder!=null) {
			recorder.reset();   // clear recorder configuration
			recorder.release(); // release the recorder object
			recorder = null;

			if(camera!=null) camera.lock();
		}
		if(camera!=null) {
			
			try {
				// Detaches the preview surface before release; an IOException here is dropped
				// because the camera is released right after.
				camera.setPreviewTexture(null);
			} catch (IOException e) {
			}
			
			camera.release();
			camera = null;
		}

	}

	@Override
	public MediaPlayer getPlayer() {
		return player;
	}
	
	@Override
	public String getOutput() {
		return outputFile;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		L.v("player.onPrepared");
		start();
	}
	
	

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		// Returning true marks every error as handled, so the completion listener is not called;
		// only a dead media server also resets the player to idle.
		if(what==MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			L.v("MEDIA_ERROR_SERVER_DIED");
			mp.reset();
		} else {
			L.v("player.onError:"+what+","+extra);
		}
		
		return true;
	}


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		
		L.v("onSurfaceTextureAvailable");
		startPreview();
		
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning true lets the TextureView release the SurfaceTexture.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(!isInEditMode()) {
			// The measured size feeds the target aspect ratio, so the transform is recomputed on
			// every measure.
			this.width = View.MeasureSpec.getSize(widthMeasureSpec);
			this.height = View.MeasureSpec.getSize(heightMeasureSpec);
			setFlipZoomCropFlip(flip, false);
		}
	}

	private void setFlipZoomCropFlip(boolean flip, boolean fromVideo) {
		// Until initialize has set previewSize and profile this does nothing.
		if(previewSize!=null && profile!=null) {
			this.flip = flip;
			
			int scaleX = flip?-1:1;
			
			int zcWidth = flip||fromVideo?profile.videoFrameWidth:previewSize.width;
			int zcHeight = flip||fromVideo?profile.videoFrameHeight:previewSize.height;
			
			// Example: a 640x480 source gives from 0.75, and a 480x800 view gives to about 1.667,
			// so x is 1.25 (or -1.25 when flipped) and the image is stretched horizontally around
			// the view's centre while its height stays unscaled.
			float from = (float)zcHeight/(float)zcWidth;
			
			float to = (float)height/(float)width;
			
			L.v("setFlipZoomCropFlip: "+flip+" fv "+fromVideo);
			L.v("setFlipZoomCropFlip: Preview profile: "+previewSize.width+","+previewSize.height);
			L.v("setFlipZoomCropFlip: Camcorder profile: "+profile.videoFrameWidth+","+profile.videoFrameHeight);
			L.v("setFlipZoomCropFlip: View: "+width+","+height);
			L.v("setFlipZoomCropFlip: From:"+from+",to:"+to);
			
			Matrix mat = new Matrix();
			
	        float x = scaleX*(from)*(to);
	        mat.postScale(x, 1, width/2, 0);
	        
	        setTransform(mat);
		}
	}
}
