/*
 * Runs the driver's main pager with up to four bottom tabs (wall, trips, messages and zone) and
 * keeps the tab highlights, the static active-tab flags and the pager position in step. Tab
 * indices 0 to 3 are fixed. Pager positions shift because the handshake settings can hide the wall
 * and zone pages, and setTabsState, onPageSelected and getItem convert between the two with the
 * same offset arithmetic. Clicks and swipes both end in setTabsState. Each resume rebuilds the
 * pages and jumps to trips unless the arguments flag a payment return.
 */
package ralleren.driver.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralleren.driver.CabDispatch;
import ralleren.driver.R;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.customviews.NewViewPager;
import ralleren.driver.dialogs.MileagePromptDialog;

/**
 * One instance is shared through the static fragment field; it is also the click listener for all
 * four tab layouts.
 */
public class SliderFragment extends Fragment implements View.OnClickListener {

	/**
	 * Written to StaticDeclarations.fragmentInView on every resume.
	 */
	public static String TAG="SLIDERFRAGMENT";
	/**
	 * Shared instance handed out by newInstance and getInstance; it is created on first use and
	 * never cleared here.
	 */
	static SliderFragment fragment;
	/**
	 * The view fields are static and set in onViewCreated, so the static setTabsState can only run
	 * after a view has been created.
	 */
	public static NewViewPager mPager;
	public static LinearLayout messages_tab, trips_tab, wall_tab, zone_tab;
	/**
	 * Each setTabsState call with 0 to 3 leaves exactly one flag true, which lets clicks and
	 * swipes skip reselecting the current tab.
	 */
	public static boolean isMessagesActive = false, isTripsActive = false, isWallActive = false, isZoneActive = false;
	public static TextView tv_count_trips, tv_count_messages;
	private TextView tv_bottom_tab_trip;

	/**
	 * Static so the static setTabsState can read the page count for its offset.
	 */
	private static ScreenSlidePagerAdapter mPagerAdapter;

	/**
	 * Child pages are cached here by getItem, so each one is created at most once per
	 * SliderFragment instance.
	 */
	private TripListFragment tripListFragment = null;
	private MessageFragment messageFragment = null;
	private WallTabFragment wallFragment = null;
	private ZoneFragment zoneFragment = null;
	static LoginFragment loginFragment;

	public static void setTabsState(int selectedTab) {
		// convert the tab index (wall, trips, messages, zone) to the pager position of the visible pages
		int tabToSelect = 0;
		// With the zone hidden, the visible tabs start at trips when the count is 2 and at wall
		// when it is 3. For example, count 2 gives trips 1 - 2 + 1 = position 0. With the zone
		// shown and the wall hidden, count 3 gives trips 1 - 1 = position 0.
		if(!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowZoneTab()) {
			tabToSelect = selectedTab - (4 - mPagerAdapter.getCount()) + 1;
		} else {
			tabToSelect = selectedTab - (4 - mPagerAdapter.getCount());
		}
		// Each case sets the flags, repaints the three other tabs, marks the chosen tab green and
		// moves the pager.
		switch (selectedTab) {
			case 0:
				isMessagesActive = false;
				isTripsActive = false;
				isZoneActive = false;
				isWallActive = true;
				// When breakState is 1, unselected tabs are painted red; secondary app mode uses
				// its theme color instead; otherwise they get the selector drawable.
				if (StaticDeclarations.breakState == 1) {
					trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
				} else {
					if (StaticDeclarations.isSecondaryAppMode) {
						trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));

					} else {
						messages_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						trips_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						zone_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
					}
				}
				// The selected tab is always green, whatever the break or app mode.
				wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.green_list));

				// The flags are set before setCurrentItem, so the onPageSelected callback it may
				// fire finds this tab already active and does not call back in. A negative
				// position, such as wall (0 - 1 = -1) when the wall is hidden and the zone is
				// shown, is clamped to 0.
				mPager.setCurrentItem(tabToSelect < 0 ? 0 : tabToSelect, true);

				break;

			case 1:
				isMessagesActive = false;
				isTripsActive = true;
				isWallActive = false;
				isZoneActive = false;
				if (StaticDeclarations.breakState == 1) {
					wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
				} else {
					if (StaticDeclarations.isSecondaryAppMode) {
						wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
					} else {
						messages_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						wall_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						zone_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
					}
				}
				trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.green_list));
				mPager.setCurrentItem(tabToSelect < 0 ? 0 : tabToSelect, true);
				break;
			case 2:
				isMessagesActive = true;
				isTripsActive = false;
				isWallActive = false;
				isZoneActive = false;
				if (StaticDeclarations.breakState == 1) {
					wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
				} else {
					if (StaticDeclarations.isSecondaryAppMode) {
						wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
					} else {
						wall_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						trips_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						zone_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
					}
				}
				messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.green_list));
				mPager.setCurrentItem(tabToSelect < 0 ? 0 : tabToSelect, true);
				break;
			case 3:
				isMessagesActive = false;
				isTripsActive = false;
				isWallActive = false;
				isZoneActive = true;
				if (StaticDeclarations.breakState == 1) {
					wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
					messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.btn_red));
				} else {
					if (StaticDeclarations.isSecondaryAppMode) {
						wall_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						trips_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
						messages_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.secondary_app_theme_color));
					} else {
						wall_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						trips_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
						messages_tab.setBackgroundDrawable(CabDispatch.getContext().getResources().getDrawable(R.drawable.bottom_nav_selector));
					}
				}
				zone_tab.setBackgroundColor(CabDispatch.getContext().getResources().getColor(R.color.green_list));
				mPager.setCurrentItem(tabToSelect < 0 ? 0 : tabToSelect, true);
				break;

			// Any other index changes neither the flags nor the pager.
			default:
				break;
		}
	}

	/**
	 * Passing non-null args replaces the shared instance's arguments. A null args keeps the
	 * earlier ones and only overwrites fromPayment.
	 */
	public static SliderFragment newInstance(Bundle args, boolean fromPayment) {
		if (fragment == null) {
			fragment = new SliderFragment();
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		// fromPayment goes into the arguments the instance keeps, made on the first call.
		if (fragment.getArguments() == null) {
			fragment.setArguments(new Bundle());
		}
		// Read by setAdapterTask on resume: true stops the automatic jump to the trips tab.
		fragment.getArguments().putBoolean("fromPayment",fromPayment);

		return fragment;
	}

	/**
	 * Returns the shared instance and creates it with no arguments if none exists yet.
	 */
	public static SliderFragment getInstance()
	{
		if (fragment==null)
		{
			fragment = new SliderFragment();
		}
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		StaticDeclarations.fragmentInView = TAG;
		// The task's empty background step only defers onPostExecute to the main thread after
		// onResume returns.
		new setAdapterTask().execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_screen_slide, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		try {
			super.onViewCreated(view, savedInstanceState);

			// These lookups overwrite the static fields, so the latest created view is the one
			// setTabsState drives.
			mPager = (NewViewPager) view.findViewById(R.id.pager);

			tv_count_trips         = (TextView) view.findViewById(R.id.tv_count_trips);
			tv_count_messages      = (TextView) view.findViewById(R.id.tv_count_messages);
			tv_bottom_tab_trip     = (TextView) view.findViewById(R.id.tv_bottom_tab_trip);

			messages_tab           = (LinearLayout) view.findViewById(R.id.messagesTab);
			trips_tab              = (LinearLayout) view.findViewById(R.id.tripsTab);
			wall_tab               = (LinearLayout) view.findViewById(R.id.wallTab);
			zone_tab               = (LinearLayout) view.findViewById(R.id.zoneTab);

			// Tab visibility mirrors the same two handshake flags that getCount uses, so the
			// visible tabs match the pages.
			if(!StaticDeclarations.handShakeResponse.getSHOWWALLTRIPS())
				wall_tab.setVisibility(View.GONE);
			else
				wall_tab.setVisibility(View.VISIBLE);

			if(StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowZoneTab())
				zone_tab.setVisibility(View.VISIBLE);
			else
				zone_tab.setVisibility(View.GONE);

			// Converts a pager position back to a tab index, the reverse of setTabsState. The flag
			// checks stop a loop when setTabsState itself moved the pager.
			myOnPageChangeListener = new NewViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					int tabToSelect = 0;
					if(!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowZoneTab()) {
						// Zone hidden: with count 2, position 0 gives 0 + 2 - 1 = tab 1 (trips).
						tabToSelect = position + (4 - mPagerAdapter.getCount()) - 1;
					} else {
						tabToSelect = position + (4 - mPagerAdapter.getCount());
					}
					// The superclass receives the tab index, not the raw pager position.
					super.onPageSelected(tabToSelect);
					if(tabToSelect == 0) {
						if (!isWallActive) {
							setTabsState(tabToSelect);
						}
					} else if(tabToSelect == 1) {
						if (!isTripsActive) {
							setTabsState(tabToSelect);
						}
					} else if(tabToSelect == 2) {
						if (!isMessagesActive) {
							setTabsState(tabToSelect);
						}
					} else if(tabToSelect == 3) {
						if (!isZoneActive) {
							setTabsState(tabToSelect);
						}
					}
				}
			};
			mPager.addOnPageChangeListener(myOnPageChangeListener);
			// The listener is attached before the adapter, so page changes caused by setting the
			// adapter also reach it.
			mPagerAdapter = new ScreenSlidePagerAdapter(
					getFragmentManager());
			// Pages within two positions of the current one stay attached instead of being
			// destroyed.
			mPager.setOffscreenPageLimit(2);
			mPager.setAdapter(mPagerAdapter);
			Boolean enableodo = StaticDeclarations.handShakeResponse.getTaxiMileagePrompt();
			// The mileage prompt is shown at most once per showMileage request, because the flag
			// is cleared after it is shown.
			if(enableodo && StaticDeclarations.showMileage){
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				MileagePromptDialog dialogFragment = MileagePromptDialog.newInstance(null);
				dialogFragment.show(ft, MileagePromptDialog.TAG);
				StaticDeclarations.showMileage = false;
			}
			// The unread badge is shown only for a non-zero count; a zero count leaves the badge
			// as the layout defines it.
			if(StaticDeclarations.messageUnreadCounter != 0){
				tv_count_messages.setText(String.format("%d",StaticDeclarations.messageUnreadCounter));
				tv_count_messages.setVisibility(View.VISIBLE);
			}

			messages_tab.setOnClickListener(this);
			trips_tab.setOnClickListener(this);
			wall_tab.setOnClickListener(this);
			zone_tab.setOnClickListener(this);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Inner class, so it can reach and fill the outer fragment's cached child pages.
	 */
	public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);

		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			int pos = 0;
			if(!StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowZoneTab()) {
				pos = position + (4 - getCount()) -1 ;
			} else {
				pos = position + (4 - getCount());
			}
			switch (pos) {
				case 0:
					if(wallFragment == null){
						wallFragment = WallTabFragment.newInstance(null);
					}
					fragment = wallFragment;
					break;
				case 1:
					if(tripListFragment == null){
						tripListFragment = TripListFragment.newInstance(null);
					}
					fragment = tripListFragment;
					break;
				case 2:
					if(messageFragment == null){
						messageFragment = MessageFragment.newInstance(null);
					}
					fragment = messageFragment;
					break;
				case 3:
					if(zoneFragment == null){
						zoneFragment = ZoneFragment.newInstance(null);
					}
					fragment = zoneFragment;
					break;
				default:
					// A position outside the four tabs yields a new blank Fragment.
					fragment = new Fragment();
			}

			return fragment;
		}

		@Override
		public int getCount() {
			int numberOfPages = 4;

			try {
				if (StaticDeclarations.handShakeResponse != null) {
					if (!StaticDeclarations.handShakeResponse.getSHOWWALLTRIPS()
							&& !StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowZoneTab()) {
						numberOfPages = 2;
					} else if (!StaticDeclarations.handShakeResponse.getSHOWWALLTRIPS()
							|| !StaticDeclarations.handShakeResponse.getSDGeneralSettings().isShowZoneTab()) {
						numberOfPages = 3;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return numberOfPages;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so a
			// changed page count or visibility takes effect.
			return POSITION_NONE;
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.zoneTab) {
			if (!isZoneActive) {
				setTabsState(3);
			}
		}else if (v.getId() == R.id.messagesTab) {
			if (!isMessagesActive) {
				setTabsState(2);
			}
		} else if (v.getId() == R.id.tripsTab) {
			if (!isTripsActive) {
				setTabsState(1);
			}
		} else if (v.getId() == R.id.wallTab) {
			if (!isWallActive) {
				setTabsState(0);
			}
		}
	}

	private NewViewPager.SimpleOnPageChangeListener myOnPageChangeListener;

	/**
	 * Does no background work; it only posts the adapter refresh back to the main thread.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mPager != null) {
					mPager.getAdapter().notifyDataSetChanged();
					if (getArguments() != null) {
						if (!getArguments().getBoolean("fromPayment")) {
							setTabsState(1);
						}
					} else {
						// A fragment with no arguments always jumps to trips.
						setTabsState(1);

					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
