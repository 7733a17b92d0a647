/*
 * Shows a horizontal strip of images loaded from a list of URLs and advances it automatically. A
 * Timer thread ticks and, unless a touch is in progress and the list is non-empty, sends message
 * 0x11 to a Handler. The Handler moves the Gallery to the next position on the thread that created
 * this view, wrapping to 0 after the last. onItemSelected keeps curPosition current, so the timer
 * advances from whatever item the user last landed on. setDataList replaces the URLs and notifies
 * the adapter, which loads each image through the ImageLoader singleton with a placeholder shown
 * while loading.
 */
package cn.velrovex.qjgougou.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.velrovex.qjgougou.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义广告流布局
 */
public class GalleryFlow extends RelativeLayout implements
		AdapterView.OnItemSelectedListener, View.OnTouchListener {

	private Gallery contentGallery;   //广告滚动视图控件
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private List<String> dataList;
	/**
	 * Index of the selected item, written by onItemSelected and read by the handler as the base
	 * for the next advance.
	 */
	private int curPosition = 0;
	private GalleryBaseAdapter baseAdapter;
	private Timer timer;
	/**
	 * true from ACTION_DOWN until ACTION_UP, and read on the Timer thread to skip ticks while the
	 * user is touching.
	 */
	private boolean isStop = false;


	/**
	 * 收到定时消息后切换到下一张广告
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0x11) {
				// With 4 images and curPosition 3, temp becomes 4, which is >= the count, so it
				// wraps to 0.
				int temp = curPosition + 1;
				if (temp >= contentGallery.getCount()) {
					temp = 0;
				}
				contentGallery.setSelection(temp, true);
			}
			super.handleMessage(msg);
		}
	};

	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (!isStop) {
				// An empty list sends nothing, so the handler never selects into an empty gallery.
				if (contentGallery.getCount() > 0) {
					handler.sendEmptyMessage(0x11);
				}
			}
		}
	};

	public GalleryFlow(Context context) {
		super(context);
		init(context);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Description：初始化对象<br />
	   * Id：初始化对象的方法<br />
	 * Name：init<br />
	 * @param context
	 */
	private void init(Context context) {
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.portal_def_img).build();
		dataList = new ArrayList<String>();
		baseAdapter = new GalleryBaseAdapter(context);
		contentGallery = getGallery(context);
		contentGallery.setAdapter(baseAdapter);
		contentGallery.setOnItemSelectedListener(this);
		contentGallery.setOnTouchListener(this);

		addView(contentGallery);
	}

	/**
	 * Description：开启定时任务用来发送handler信息<br />
	   * Id：开始定时器方法<br />
	 * Name：startTask<br />
	 */
	public void startTask() {
		if (timer == null) {
			timer = new Timer();
		}
		// The first tick comes after 1000 ms, then one every 3000 ms.
		timer.schedule(task, 1000, 3000);
	}

	/**
	 * Description：停止定时任务<br />
	   * Id：停止定时器<br />
	 * Name：stopTask<br />
	 */
	public void stopTask() {
		// Requires startTask to have run first, because timer is only created there. A cancelled
		// timer runs no further task, and no advance already sent is handled.
		timer.cancel();
		handler.removeMessages(0x11);

	}

	/**
	 * 返回 Gallery 对象
	 * 
	 * @param context
	 * @return
	 */
	private Gallery getGallery(Context context) {
		Gallery gallery = new MyGallery(context);
		// Images are 10 px apart.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gallery.setLayoutParams(params);
		gallery.setSpacing(10);
		return gallery;
	}

	/**
	 * 返回一个 LinearLayout 用来显示广告栏的小圆点
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("unused")
	private LinearLayout getLinearLayout(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		linearLayout.setLayoutParams(params);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		return linearLayout;
	}

	/**
	 * 传入一个包含图片地址的集合
	 * 
	 * @param dataList
	 */
	public void setDataList(List<String> dataList) {
		// Copies the entries into this view's own list instead of keeping the caller's reference.
		// Later changes to the caller's list reach the adapter only through another setDataList
		// call.
		if (this.dataList != null) {
			this.dataList.clear();
			this.dataList.addAll(dataList);
			baseAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		curPosition = position;
		// Each newly selected image fades in, whether it was reached by the timer or by a swipe.
		view.startAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_in));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int act = event.getAction();
		// Other actions such as ACTION_CANCEL leave isStop as it was.
		if (act == MotionEvent.ACTION_DOWN) {
			isStop = true;
		} else if (act == MotionEvent.ACTION_UP) {
			isStop = false;
		}
		// Returning false leaves the event unconsumed, so the Gallery still scrolls and flings on
		// touch.
		return false;
	}

	/**
	 * 自定义一个适配器
	 */
	class GalleryBaseAdapter extends BaseAdapter {

		Context context;

		GalleryBaseAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled ImageView when the Gallery passes one, and only creates a new one,
			// sized to fill the gallery, when none is given.
			if (convertView == null) {
				convertView = new ImageView(context);
				Gallery.LayoutParams params = new Gallery.LayoutParams(
						Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
				convertView.setLayoutParams(params);
			}
			ImageView imageView = (ImageView) convertView;
			// The URL at this position is loaded into the view, replacing any image left from the
			// position it was recycled from.
			imageLoader.displayImage(dataList.get(position),
					imageView, options);
			return convertView;
		}

	}

}
