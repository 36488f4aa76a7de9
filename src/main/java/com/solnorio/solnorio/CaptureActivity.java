/*
 * Barcode scanner built on the legacy Camera API and ZXing. onResume opens the camera and starts
 * the preview once the SurfaceView's surface exists, either at once or later in surfaceCreated;
 * onPause releases the camera. Frames go through previewCallback into at most one DecodeThread at
 * a time, which posts what 1 with the Result or what 0 to handler on the main thread. The decoding
 * flag is set before each thread starts and cleared only by a what-0 message.
 */
package com.solnorio.solnorio;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫一扫：相机预览，逐帧识别条形码/二维码。识别到后返回667，"style"是码的格式名（如EAN_13、
 * QR_CODE），"text"是内容；按返回不带结果。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

	private SurfaceView preview;
	private Camera camera;
	private boolean hasSurface;
	/** 正在识别一帧，或已经识别到了，这时来的帧都丢掉 **/
	private boolean decoding;
	private int previewWidth, previewHeight;
	/**
	 * Shared by every DecodeThread; the decoding flag lets only one of them use it at a time.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CaptureActivity.this.finish();
			}
		});
		preview = (SurfaceView) findViewById(R.id.preview_view);
		hasSurface = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = preview.getHolder();
		// openCamera finishes the activity on failure, so onResume stops here.
		if (!openCamera()) {
			return;
		}
		// If the surface survived the pause, the preview starts now; otherwise surfaceCreated
		// starts it once the surface is ready.
		if (hasSurface) {
			startPreview(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Released on every pause; the holder callback is removed while no surface has arrived, so
		// the next onResume, which adds it again in that case, does not register it twice.
		closeCamera();
		if (!hasSurface) {
			preview.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private boolean openCamera() {
		try {
			// Camera.open() opens the first back-facing camera and returns null if there is none;
			// a null result and a RuntimeException lead to the same exit.
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		// 竖屏预览
		camera.setDisplayOrientation(90);
		// Read once here; DecodeThread relies on this size matching each frame.
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		// Set before the preview starts, so every delivered frame reaches previewCallback.
		camera.setPreviewCallback(previewCallback);
		return true;
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			// Needs a live surface; it is reached from onResume only when hasSurface is true, or
			// from surfaceCreated.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared first, so no frame is delivered for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a repeated callback; the preview starts only if onResume has already
		// opened the camera.
		if (!hasSurface) {
			hasSurface = true;
			if (camera != null) {
				startPreview(holder);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated again.
		hasSurface = false;
	}

	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			if (decoding || data == null) {
				return;
			}
			decoding = true;
			// The frame array goes to the thread without a copy; with setPreviewCallback the
			// camera fills a new array for each frame.
			new DecodeThread(data, previewWidth, previewHeight).start();
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what 1 识别成功，what 0 这一帧没有码，等下一帧
			if (msg.what == 1) {
				Result result = (Result) msg.obj;
				Intent intent = new Intent();
				intent.putExtra("style", result.getBarcodeFormat().toString());
				intent.putExtra("text", result.getText());
				setResult(667, intent);
				finish();
			} else {
				// Opens the gate again, so the next preview frame is decoded.
				decoding = false;
			}
		}
	};

	/**
	 * 识别一帧（NV21，只用亮度部分）。竖屏拿着时条形码在相机画面里是竖的，所以原图识别不到时再
	 * 转90度识别一次。
	 */
	private class DecodeThread extends Thread {
		private byte[] data;
		private int width, height;

		DecodeThread(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			Result result = decode(data, width, height);
			// Makes sure the luminance plane, the first width*height bytes of an NV21 frame, is
			// present before it is copied; for example, 640x480 needs at least 307200 bytes.
			if (result == null && data.length >= width * height) {
				byte[] rotated = new byte[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// Rotates 90 degrees clockwise: source pixel (x, y) goes to row x, column
						// height-1-y of an image that is height pixels wide. Example with width 4
						// and height 3: pixel (1, 0) goes to index 1*3+3-0-1 = 5, which is row 1,
						// column 2.
						rotated[x * height + height - y - 1] = data[x + y * width];
					}
				}
				// Width and height swap for the rotated image; the buffer holds only the luminance
				// plane, which is all PlanarYUVLuminanceSource reads.
				result = decode(rotated, height, width);
			}
			if (result != null) {
				Log.v("CaptureActivity", result.getBarcodeFormat() + " " + result.getText());
			}
			// what 1 carries the Result; what 0 carries null and only opens the gate.
			Message msg = handler.obtainMessage(result == null ? 0 : 1);
			msg.obj = result;
			handler.sendMessage(msg);
		}

		private Result decode(byte[] yuv, int w, int h) {
			try {
				// The crop covers the whole frame, with no horizontal flip.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, w, h, 0, 0, w, h, false);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				// decodeWithState sets up default readers on first use and reuses them afterwards.
				return reader.decodeWithState(bitmap);
			} catch (ReaderException e) {
				return null;
			} catch (IllegalArgumentException e) {
				// 帧的大小和预览尺寸对不上
				return null;
			} finally {
				// Runs on every path, so reader state from this attempt does not carry into the
				// next.
				reader.reset();
			}
		}
	}
}
