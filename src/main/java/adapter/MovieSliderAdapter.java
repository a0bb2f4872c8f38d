/*
 * Builds ViewPager pages for the movie slider from parallel lists indexed by page position. Each
 * page gets a backdrop loaded with Glide, a title, a genre line and a click listener that starts
 * MovieDetailsActivity with that position's id and type. Pages are added to the container on
 * creation and removed on destroy, with the view itself serving as the page key.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.MovieDetailsActivity;
import com.brineno.app.res.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Pages of the top-movies slider: backdrop, title and genres; a tap opens the movie's details.
 * The six lists are parallel, one entry per movie.
 */
public class MovieSliderAdapter extends PagerAdapter {

	private Context           context;
	private ArrayList<String> backdropUrls, titles, extras, genres, movieIds, types;

	public MovieSliderAdapter(Context context, ArrayList<String> backdropUrls, ArrayList<String> titles, ArrayList<String> extras,
			ArrayList<String> genres, ArrayList<String> movieIds, ArrayList<String> types) {
		this.context = context;
		this.backdropUrls = backdropUrls;
		this.titles = titles;
		this.extras = extras;
		this.genres = genres;
		this.movieIds = movieIds;
		this.types = types;
	}

	@Override
	public int getCount() {
		// The count comes from movieIds, so every other list read in instantiateItem must hold at
		// least as many entries.
		return movieIds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View page = G.layoutInflater.inflate(R.layout.view_movie_slider, container, false);
		Glide.with(context).load(backdropUrls.get(position)).into((ImageView) page.findViewById(R.id.imgSlider));
		((TextView) page.findViewById(R.id.txtSliderTitle)).setText(titles.get(position));
		((TextView) page.findViewById(R.id.txtSliderGenre)).setText(genres.get(position));
		// The listener captures the final position, so a tap on each page reads that page's own id
		// and type, however many other pages have been built since.
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MovieDetailsActivity.class);
				// The extras "id" and "type" carry the movie to the details screen as strings.
				intent.putExtra("id", movieIds.get(position));
				intent.putExtra("type", types.get(position));
				context.startActivity(intent);
			}
		});
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
