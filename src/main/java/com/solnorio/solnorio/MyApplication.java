/*
 * Runs process-wide setup once at start. It keeps a static reference to the application for
 * getContext, configures the shared ImageLoader singleton that screens such as ModifyInfoActivity
 * use, registers a push-notification handler and sets MyHttp's shared client. The public static
 * fields hold login and user flags shared across screens, starting logged out with UserID "0".
 */
package com.solnorio.solnorio;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.solnorio.tools.DelWithPushMsg;
import com.solnorio.tools.MyHttp;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {
	private static MyApplication application;
	public static boolean notDestory = false;
	public static String UserID = "0";
	public static boolean isLogin = false;
	public static boolean isChangeUserInfo = false;
	File cacheDir;
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getContext returns this instance; before onCreate the static field is
		// still null.
		application = this;
		// ImageLoader must be initialised before any screen calls displayImage, so this runs at
		// application start.
		initImageLoader(getApplicationContext());
		umengHandler();
		MyHttp.httpClient=MyHttp.getHttpClient();
	}

	public void umengHandler() {
		PushAgent mPushAgent = PushAgent.getInstance(this);

		// 自定义处理
		UmengMessageHandler messageHandler = new UmengMessageHandler() {
			@Override
			public void dealWithNotificationMessage(Context arg0, UMessage arg1) {
				// Default notification handling runs first, and the extras are passed on
				// afterwards.
				super.dealWithNotificationMessage(arg0, arg1);

				Map<String, String> map = new HashMap<String, String>();

				// Copies every extra into a new map, logging each pair with the key as the log
				// tag, then hands the copy to DelWithPushMsg with the receiving context.
				for (Map.Entry<String, String> entry : arg1.extra.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					Log.v(key, value);
					map.put(key, value);
				}
				DelWithPushMsg.delPushMsg(arg0, map);
			}
		};

		mPushAgent.setMessageHandler(messageHandler);

	}

	// 初始化imageLoader缓存
	public void initImageLoader(Context context) {
		// Cached images go to the "solnorio/Cache" folder, separate from the "solnorio/compress"
		// folder that ModifyInfoActivity uses for the avatar file.
		cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "solnorio/Cache");

		// Thread priority is NORM_PRIORITY - 2, which is 5 - 2 = 3. Both memory limits are 5 *
		// 1024 * 1024 = 5242880 bytes, and the disk limit is 52428800 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).memoryCacheExtraOptions(480, 800) // max
															// width, max height
															// 即保存的每个缓存文件的最大长宽
				.threadPoolSize(3)
				// 线程池内加载的数量
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				// 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
				.memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				// 你可以通过自己的内存缓存实现
				.memoryCacheSize(5 * 1024 * 1024)
				// 缓存到内存的最大数据
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.discCacheSize(50 * 1024 * 1024)
				// 缓存到文件的最大数据
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(context, 5000, 30000)) // connectTimeout
																				// (5
																				// s),
																				// readTimeout
																				// (30
																				// s)超时时间
				.build();
		// Configures the singleton once; ImageLoader.getInstance() elsewhere returns this same
		// configured loader.
		ImageLoader.getInstance().init(config);

	}

	/**
	 * Static access to the application context for code that has no Activity at hand.
	 */
	public static Context getContext() {
		return application;
	}
}
