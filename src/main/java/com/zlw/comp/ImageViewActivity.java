/*
 * A full-screen, swipeable image viewer with zoom on each page. startActivity builds one page
 * fragment per URL into a static array and stores the start index, and onCreate reads both to
 * build the pager. Selecting a page updates the position counter and calls showImage. showImage
 * shows a cached copy of a remote image, or first downloads it to that cache path while showing a
 * progress bar. Paths not starting with http are shown directly if the file exists. Each page
 * closes the viewer on tap and offers saving its cached file to the gallery on long press.
 */
package com.zlw.comp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.valretro.common.activity.CommonBaseActivity;
import com.valretro.common.activity.PermissionListener;
import com.valretro.common.activity.PermissionUtil;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.MediaStoreUtil;
import com.valretro.juicer.list.JEasyViewPager;
import com.zlw.R;
import com.zlw.core.BaseProxyActivity;
import com.zlw.core.Constants;

import java.io.File;
import java.io.IOException;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览（支持放大缩小）
 */
public class ImageViewActivity extends BaseProxyActivity {
	private static final String tag =ImageViewActivity.class.getSimpleName();
	/**
	 * These statics hand data from startActivity to onCreate. They are set only by startActivity
	 * and cleared in onDestroy once the viewer finishes, so the page must be opened through
	 * startActivity.
	 */
	private static ViewPagerFrame[] pageFragments;
	private static int startIndex;
	private TextView index;
	private JEasyViewPager pager;
	private ProgressbarView progressbar;
	
	/**
	 * 图片展示
	 * @param context
	 * @param imageUrls  图片路径
	 * @param startIndex 起始位置索引
	 */
	public static void startActivity(Context context, String[] imageUrls, int startIndex) {
		pageFragments =new ViewPagerFrame[imageUrls.length];
		int index =0;
		// The fragments are created here, before the activity exists, and the pager later hands
		// these same instances out by position.
		for(String url: imageUrls) pageFragments[index++] =(ViewPagerFrame) ViewPagerFrame.newInstance(url);
		ImageViewActivity.startIndex =startIndex;
		context.startActivity(createIntent(context, ImageViewActivity.class));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the content draw behind the status and navigation bars, which together with the
		// transparent bar gives an edge-to-edge image.
		getActivity().getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		getActivity().getWindow().setNavigationBarColor(Color.TRANSPARENT); // NavigationBar 透明
		
		setContentView(R.layout.common_imageview);
		progressbar =findViewById(R.id.progressbar);
		index =findViewById(R.id.index);
		// The page count is fixed at the array length taken when the pager is built.
		pager =new JEasyViewPager(getView(R.id.pager, ViewPager.class), pageFragments.length) {
			public Fragment getFragment(int position) {
				return pageFragments[position];
			}
			public void onPageSelected(int position, Fragment frame) {
				// The counter is one-based: position 2 of 5 pages shows "3/5".
				ImageViewActivity.this.index.setText((position+1)+"/"+pageFragments.length);
				ViewPagerFrame viewFrame =(ViewPagerFrame)frame;
				showImage(viewFrame.imageUrl, viewFrame.image);
			}
		};
		pager.getPager().setOffscreenPageLimit(2); // 左右各滞留一个页面
		pager.getPager().setCurrentItem(startIndex);
	}
	
	/** 展示图片 */
	private void showImage(String url, final PhotoView image) {
		// Hidden on every call, so switching pages clears a bar left over from another page's
		// download.
		progressbar.setVisibility(View.GONE);
		if(url.startsWith("http")) {
			// Remote images are cached at the path given by Constants.url2LocalImgUrl; saveImage
			// looks for the file at that same path.
			String localPath =Constants.url2LocalImgUrl(getContext(), url); // 缓存文件路径
			File localFile =new File(localPath);
			if(localFile.exists()) {
				Glide.with(getContext().getApplicationContext()).load(localFile).into(image);
				Log.d(tag, "展示图片: url=" +url);
			} else {
				DownloadUtil.download(getContext(), url, localPath, new DownloadUtil.DownloadListener() {
					public void onStart() {
						progressbar.setVisibility(View.VISIBLE);
					}
					public void onProgress(int progress) {
						progressbar.setProgress(progress);
					}
					public void onComplete() {
						progressbar.setVisibility(View.GONE);
						// After the download the method calls itself with the same URL; the file
						// now exists, so this second pass loads it through Glide.
						if(image!=null) showImage(url, image);
					}
					public void onFailed(int code, String msg) {
						progressbar.setVisibility(View.GONE);
						// On failure the page stays blank; opening the page again calls showImage
						// again and retries the download.
						Toast.makeText(getContext(), "下载失败", Toast.LENGTH_SHORT).show();
					}
				});
				Log.d(tag, "下载图片: url=" +url);
			}
		} else {
			File localFile =new File(url);
			if(localFile.exists()) {
				// A local path whose file is missing shows nothing and gives no message.
				Glide.with(getContext().getApplicationContext()).load(url).into(image);
				Log.d(tag, "展示图片: url=" +url);
			}
		}
	}
	
	/** 单个图片展示页 */
	public static class ViewPagerFrame extends Fragment {
		/**
		 * Filled from the arguments in onCreateView, so it stays null until the page's view has
		 * been created.
		 */
		private String imageUrl;
		private PhotoView image;
		public static Fragment newInstance(String imageUrl) {
			ViewPagerFrame frag =new ViewPagerFrame();
			Bundle args =new Bundle();
			args.putString("imageUrl", imageUrl);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			imageUrl =getArguments().getString("imageUrl");
			View rootView =inflater.inflate(R.layout.common_imageview_frame, container, false);
			// The root of the page layout must itself be a PhotoView for this cast to succeed.
			image =(PhotoView)rootView;
			
			image.setMaximumScale(10); // 最大可放大10倍
			image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					// A tap on the photo is treated like a tap outside it, so either one closes
					// the viewer.
					onOutsidePhotoTap();
				}
				@Override
				public void onOutsidePhotoTap() {
					getActivity().finish();
				}
			});
			image.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					DialogUtil.list(getActivity(), "操作选择", new String[] { "保存到手机" }, new DialogUtil.OnListSelectListener() {
						public void onSelect(int index, String selectItem) {
							switch (selectItem) {
							case "保存到手机":
								saveImage();
								break;
							}
						}
					});
					return false;
				}
			});
			
			return rootView;
		}
		
		/** 保存图片 */
		public void saveImage() {
			// Only the cached download can be saved; if it is not on disk the user is told the
			// image has not been downloaded.
			final File file =new File(Constants.url2LocalImgUrl(getContext(), imageUrl));
			if(file.exists()) {
				// The gallery insert runs only once the media-store permission is granted, and an
				// IOException from the insert is reported with a toast.
				PermissionUtil.requestMediaStoreInsert((CommonBaseActivity)getActivity(), new PermissionListener() {
				    @Override
				    public void onPermissionSuccess() {
				        try {
				            MediaStoreUtil.insertImage(getContext(), file);
				            Toast.makeText(getContext(), "成功保存到系统相册", Toast.LENGTH_SHORT).show();
				        } catch (IOException e) {
				            e.printStackTrace();
				            Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show();
				        }
				    }
				});
			} else {
				Toast.makeText(getContext(), "图片未下载", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the static fragment array so these pages are not held after the viewer closes. A
		// viewer that is only being recreated still needs it in its next onCreate.
		if(getActivity().isFinishing()) pageFragments =null;
		System.gc();
	}
}
