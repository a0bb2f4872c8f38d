/*
 * Feeds a ViewPager with slider pages built from two parallel string lists. instantiateItem
 * inflates a page, loads the image URL at that position with Glide and sets the headline, then
 * adds the page to the container and returns it as the page key. destroyItem removes that same
 * view, and isViewFromObject compares by identity because the key is the view itself.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.brineno.app.charge.G;
import com.brineno.app.res.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Pages of an image slider: one image and its headline each (parallel lists).
 */
public class ImageSliderAdapter extends PagerAdapter {

	private Context           context;
	private ArrayList<String> images, headlines;

	public ImageSliderAdapter(Context context, ArrayList<String> images, ArrayList<String> headlines) {
		this.context = context;
		this.images = images;
		this.headlines = headlines;
	}

	@Override
	public int getCount() {
		// The page count follows images alone, so headlines needs at least as many entries or
		// instantiateItem throws an IndexOutOfBoundsException.
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = G.layoutInflater.inflate(R.layout.view_image_slider, container, false);
		Glide.with(context).load(images.get(position)).into((ImageView) page.findViewById(R.id.imgSlider));
		((TextView) page.findViewById(R.id.txtHeadline)).setText(headlines.get(position));
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
