/*
 * Shows the user's portal images in a Gallery and opens PortalImageListActivity to edit them. Once
 * the host activity is created it requests the template through RequestUtils. mHandler decrypts
 * the response body with DesUtils using the response timestamp, reads each element's "url" into
 * imageUrlList and wraps that list in a new PortalTempleteEntity. Tapping a gallery item opens the
 * editor with that entity, and a 502 result refills imageUrlList with the edited images.
 */
package cn.velrovex.qjgougou;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import cn.velrovex.qjgougou.common.LogUtils;
import cn.velrovex.qjgougou.entity.PortalTempleteEntity;
import cn.velrovex.qjgougou.entity.User;
import cn.velrovex.qjgougou.http.OnLoadDataListener;
import cn.velrovex.qjgougou.http.RequestUtils;

import com.kbeanie.imagechooser.api.utils.DesUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class PortalPageFragment extends Fragment{
	
	private Gallery galleryView;
	private GalleryAdapter mAdapter;
	// The adapter reads this list instance, so it is refilled in place and never replaced.
	private List<String> imageUrlList = new ArrayList<String>();
	private static final int ERROR_WHAT = 0;
	private static final int GET_PORTAL_PAGE_WHAT = 1;
	private ProgressDialog mDialog = null;
	private long userId;
	
	private PortalTempleteEntity portalTemplete;
	
	// Request code for the editor activity, matched in onActivityResult.
	private static final int REQUEST = 2;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// A response can arrive after the fragment is detached, so it is dropped when there is
			// no activity to show toasts in.
			if (getActivity() == null)
				return;
			int what = msg.what;
			Object obj = msg.obj;
			switch (what) {
			case ERROR_WHAT:
				closeDialog();
				String error = (String) obj;
				Toast.makeText(getActivity(), error,
						Toast.LENGTH_SHORT).show();
				break;
			case GET_PORTAL_PAGE_WHAT:
				closeDialog();
				if (obj != null) {
					try {
						JSONObject json = new JSONObject((String) obj);
						String code = json.getString("code");
						if ("0000".equals(code)) {
							String body = json.getString("body");
							long timestamp = json.getLong("timestamp");
							// The body is decrypted using the response timestamp; the plain text
							// must be a JSON array of objects that each have a "url" field.
							String bodySource = DesUtils.dxDecryptV3("DES_KEY_PLACEHOLDER", timestamp, body);
							LogUtils.i("httpManager", bodySource);
							JSONArray array = new JSONArray(bodySource);
							// Cleared first so a repeated load replaces the list instead of
							// appending duplicates.
							imageUrlList.clear();
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								imageUrlList.add(item.getString("url"));
							}
							portalTemplete = new PortalTempleteEntity();
							portalTemplete.setImages(imageUrlList);
							mAdapter.notifyDataSetChanged();
						}else {
							String codeMsg = json.getString("codeMsg");
							Toast.makeText(getActivity(), codeMsg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "暂时无法获取数据，请稍候重试！", Toast.LENGTH_SHORT).show();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						Toast.makeText(getActivity(), "暂时无法获取数据，请稍候重试！", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		};
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.portal_page_layout, null);
		galleryView = (Gallery) view.findViewById(R.id.galleryView);
		mAdapter = new GalleryAdapter(getActivity());
		galleryView.setAdapter(mAdapter);
		// Initial entity from the host activity's intent; a successful server response replaces
		// it.
		portalTemplete = getActivity().getIntent().getParcelableExtra("portalTemplete");
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("update", "fragment click");
				// Every item opens the same editor for the whole entity; the clicked position is
				// not used.
				Intent intent = new Intent(getActivity(), PortalImageListActivity.class); 
				intent.putExtra("portalTemplete", portalTemplete);
				startActivityForResult(intent, REQUEST);
			}
		});
		
		// With no logged-in user, userId keeps its default 0 and the request is still sent.
		if (User.currentUser != null) {
			userId = User.currentUser.getUserId();
		}
		requestPortalPage();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 502 is the result code PortalImageListActivity sets after a successful save.
		if (resultCode == 502 && requestCode == REQUEST && data != null) {
			Bundle bundle = data.getBundleExtra("bundle");
			portalTemplete = bundle.getParcelable("portalTemplete");
			imageUrlList.clear();
			// Copies into the existing list so the adapter picks up the change on notify.
			imageUrlList.addAll(portalTemplete.getImages());
			mAdapter.notifyDataSetChanged();
		}
	}

	private void requestPortalPage() {
		mDialog = ProgressDialog.show(getActivity(), "", "正在获取数据...");
		RequestUtils.requestPortalTemplete(userId, new OnLoadDataListener() {
			
			@Override
			public void onSuccess(String result) {
				Message msg = mHandler.obtainMessage(GET_PORTAL_PAGE_WHAT);
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
			
			@Override
			public void onError(String errorMessage) {
				Message msg = mHandler.obtainMessage(ERROR_WHAT);
				msg.obj = errorMessage;
				mHandler.sendMessage(msg);
			}
		});
	}

	class GalleryAdapter extends BaseAdapter {
		Context context;
		private ImageLoader imageLoader;
		private DisplayImageOptions options;

		public GalleryAdapter(Context context) {
			this.context = context;
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.portal_def_img)
					.build();
		}

		@Override
		public int getCount() {
			// An empty list still reports one item so the gallery shows a default image: 0 URLs
			// give 1 item, 3 URLs give 3.
			return imageUrlList.size()==0? 1:imageUrlList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrlList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.imageshow, parent, false);
			}
			ImageView view = (ImageView) convertView
					.findViewById(R.id.imageview);
			// The single placeholder item shown when no URLs are loaded.
			if (imageUrlList.size() == 0) {
				view.setImageResource(R.drawable.portal_def_img);
			}else {
				imageLoader.displayImage(imageUrlList.get(position), view, options);
			}

			return convertView;
		}

	}
	
	private void closeDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

}
