package com.cytedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class BackgroundsFragment extends Fragment
{
	/**
	 * Kept so onConfigurationChanged can resize the pages. Index i holds the page for drawable
	 * "bg(i+1)".
	 */
	public ScrollView[] pageViews;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_backgrounds, container, false);

		pageViews = new ScrollView[3];

		// Page number i+1 is the value saved under "background", so pages 1 to 3 map to bg1 to
		// bg3.
		for (int i = 0; i < 3; i++)
		{
			// Get the resource id of the background.

			int resid = getResources().getIdentifier("bg" + (i + 1), "drawable", root.getContext().getPackageName());

			if (resid != 0)
			{
				// Get a drawable based on the drawable resource id.

				final int pagenumber = i + 1;

				final Drawable background = ContextCompat.getDrawable(root.getContext(), resid);

				if (background != null)
				{
					pageViews[i] = new ScrollView(root.getContext());

					RelativeLayout.LayoutParams slayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

					pageViews[i].setLayoutParams(slayout);

					pageViews[i].setFillViewport(true);

					// Create a RelativeLayout to hold the background image.

					final RelativeLayout layout = new RelativeLayout(root.getContext());

					layout.setLayoutParams(slayout);

					// Get the color of the pixel at the bottom center of the background.

					Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(bitmap);

					background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

					background.draw(canvas);

					// Samples the bottom row just left of centre, for example x 499 for a width of
					// 1000. The colour fills the scroll view below the image so the page blends
					// with it.
					int color = bitmap.getPixel(bitmap.getWidth() / 2 - 1, bitmap.getHeight() - 1);

					pageViews[i].setBackgroundColor(color);

					// Create an ImageView to display the background.

					ImageView view = new ImageView(root.getContext());

					view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

					view.setBackground(background);

					// Set the image width and height and assign it to the layout.

					int width = Resources.getSystem().getDisplayMetrics().widthPixels;

					// In landscape, if the system metrics still report width less than height, the
					// height is used as the width so the image spans the longer side.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Resources.getSystem().getDisplayMetrics().widthPixels < Resources.getSystem().getDisplayMetrics().heightPixels)
					{
						width = Resources.getSystem().getDisplayMetrics().heightPixels;
					}

					view.getLayoutParams().width = width;

					// Keeps a 2:1 aspect ratio, for example 1080 wide gives 540 tall.
					view.getLayoutParams().height = width / 2;

					layout.addView(view);

					// Add the layout to the page view.

					pageViews[i].addView(layout);

					// Set the new background and color scheme if the user selects the page.

					layout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Save the selected background.

							SharedPreferences preferences = root.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

							SharedPreferences.Editor editor = preferences.edit();

							editor.putInt("background", pagenumber);

							editor.apply();

							// Get the index of the color scheme for the background.

							int scheme = 0;

							if (pagenumber == 2)
							{
								scheme = 3;
							}
							else if (pagenumber == 3)
							{
								scheme = 5;
							}

							// Update the status and action bar colors.

							MainActivity.applyBarColors(requireActivity(), Color.parseColor(SettingsFragment.statusBarColors[scheme]), Color.parseColor(SettingsFragment.actionBarColors[scheme]));

							editor.putInt("statusbarcolor", Color.parseColor(SettingsFragment.statusBarColors[scheme]));

							editor.putInt("actionbarcolor", Color.parseColor(SettingsFragment.actionBarColors[scheme]));

							editor.apply();

							NavController controller = Navigation.findNavController(requireActivity(), R.id.nav_host_fragment);

							// Popping nav_main inclusively and navigating again rebuilds the main
							// screen so it shows the new background.
							controller.popBackStack(R.id.nav_main, true);

							controller.navigate(R.id.nav_main);
						}
					});
				}
			}
		}

		// Create the pager adapter to show the backgrounds.

		ViewPager pager = root.findViewById(R.id.viewPager);

		class BackgroundPagerAdapter extends PagerAdapter
		{
			BackgroundPagerAdapter()
			{
				super();
			}

			// Gets the number of background pages.

			@Override
			public int getCount()
			{
				// Always 3, the size of pageViews.
				return pageViews.length;
			}

			// Adds a background page to the pager.

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				// The same ScrollView instances are reused, so destroyItem must remove them before
				// they can be added again.
				container.addView(pageViews[position]);

				return pageViews[position];
			}

			// Removes a background page from the pager.

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View)object);
			}

			// Returns true if the view object is generated from the same page.

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Each page view is its own key object.
				return view == object;
			}
		}

		// Set the pager adapter and set the current page.

		pager.setAdapter(new BackgroundPagerAdapter());

		SharedPreferences preferences = root.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

		try
		{
			// The saved page number is 1-based and the default of 1 selects page 0. getInt throws
			// if the stored value is not an int, which falls back to the first page.
			pager.setCurrentItem(preferences.getInt("background", 1) - 1);
		}
		catch (Exception ex)
		{
			pager.setCurrentItem(0);
		}

		return root;
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);

		// Resets every image to the new screen width on rotation, keeping the 2:1 ratio.
		for (ScrollView child : pageViews)
		{
			if (child.getChildCount() > 0)
			{
				if (((RelativeLayout)child.getChildAt(0)).getChildCount() > 0)
				{
					((RelativeLayout)child.getChildAt(0)).getChildAt(0).getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;

					((RelativeLayout)child.getChildAt(0)).getChildAt(0).getLayoutParams().height = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
				}
			}
		}
	}
}
