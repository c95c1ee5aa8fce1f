package imc.gui.layout;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.types.ComplianceUnitType;
import imc.exception.ECMTimestampException;
import imc.gui.R;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.util.MedicationUnitHelper;
import imc.gui.widget.MedicTappableViewPager;
import imc.gui.widget.OnTouchTakeoverListView;
import imc.tag.MedicDoseEvent;
import imc.tag.values.MedicDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;

/**
 * Panel with two modes: child 0 lists all dose events newest first, child 1 pages through one list
 * per day. Its views are looked up in onAttachedToWindow, so they must be inflated before
 * attachment.
 */
public class SlidingPanelLoewrView extends LinearLayout
{
	/**switches between the full dose list and the daily dose strip*/
	private ViewFlipper mDoseDisplayType;
	/**the adapter to display doses in the main Event List*/
	private MedicDosesEventArrayAdapter mAdapter;
	private int mMainListTemplate = R.layout.list_entry_doses_tamplate;
	private int mDayListTemplate= R.layout.list_entry_day_doses_tamplate;
	/**the title of the panel*/
	private TextView mSlidingUpPanelTitle;
	/**button to cancel the selected index*/
	private ImageView mCancelDoseSelectionBtn;
	/**the adapter to display doses in a selected day list*/
	private SwipeableDaysListPagerAdapter mSwipeableDaysListPagerAdapter;
	/**list of dose events*/
	private ArrayList<MedicDoseEvent> mDoseEvents = new ArrayList<MedicDoseEvent>();
	/**if this view is currently attached*/
	private boolean mIsAttached = false;
	/**the interface to tranfer data back to the calendar view*/
	private PanelDateSelectedInterface mDateSelectedInterface;
	/**the main days list*/
	private OnTouchTakeoverListView mMainEventList;
	/**the viewpager for a horizontal slipe view of the list*/
	private MedicTappableViewPager mDoseListStrip;
	/**true when the main list is scrollable*/
	private boolean mListScrolable = false;
	/**A listener to forward the step action*/
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() 
	{
		// Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, so a page selected before any user
		// scroll is not reported.
		private int mScrollState = 0;
		@Override
		public void onPageSelected(int position) 
		{
			//only react to pages selected while the pager is being scrolled
			if(mScrollState != ViewPager.SCROLL_STATE_IDLE)
			{
				// position indexes mDateSpann because the pager adapter builds one page per entry
				// of that list.
				if(mDateSelectedInterface != null)
					mDateSelectedInterface.panelDateSelected(mDateSpann.get(position));
				mSlidingUpPanelTitle.setText(mDateSpann.get(position).toString("EEEE, MMMM d, yyyy"));
			}
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,	int positionOffsetPixels) //ignore because it has no role
		{
		}
		@Override
		public void onPageScrollStateChanged(int state) 
		{
			//prefer not to display an update as you just swipe, may keep notifing while swipping
			//the pager does call onPageSelected, so just remember the event state
			mScrollState = state;
		}
	};
	/**A listener control state*/
	private OnTouchTakeoverListView.EnabledListner mEnabledListner = new OnTouchTakeoverListView.EnabledListner()
	{
		@Override
		public boolean isEnabled() 
		{
			// Both the main list and every day list read this, so lockScrolls and unlockScrolls
			// control them all at once.
			return mListScrolable;
		}
	};
	/**the days spanned by the pager*/
	private ArrayList<DateTime> mDateSpann = new ArrayList<DateTime>();
	public SlidingPanelLoewrView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	public SlidingPanelLoewrView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	public SlidingPanelLoewrView(Context context) 
	{
		super(context);
		init(context);
	}
	
	private void init(Context context) 
	{
		// setup the Adapter that displays data to the month view
		mAdapter = new MedicDosesEventArrayAdapter(context, mMainListTemplate, mDoseEvents);				
		mSwipeableDaysListPagerAdapter = new SwipeableDaysListPagerAdapter(context);
	}
	
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		mDateSelectedInterface = getDateSelectedInterface();
		mDoseDisplayType = (ViewFlipper) findViewById(R.id.dose_display_type);
		mSlidingUpPanelTitle = (TextView) findViewById(R.id.sliding_up_panel_title);
		mCancelDoseSelectionBtn = (ImageView) findViewById(R.id.cancel_dose_selection_btn);
		mMainEventList = (OnTouchTakeoverListView) findViewById(R.id.main_event_list);
		if(mMainEventList != null)
		{
			mMainEventList.setAdapter(mAdapter);	
			mMainEventList.setEnabledState(mEnabledListner);
			mMainEventList.setSelectionAfterHeaderView();
		}
		// mDoseListStrip is used here before the null check below.
		mDoseListStrip = (MedicTappableViewPager) findViewById(R.id.dose_list_strip);
		mDoseListStrip.setAdapter(mSwipeableDaysListPagerAdapter);
		mDoseListStrip.addOnPageChangeListener(mOnPageChangeListener);
		
		// The panel counts as attached only when all four views were found; otherwise setData only
		// empties the lists.
		if(mDoseDisplayType == null || mCancelDoseSelectionBtn == null ||
				mMainEventList == null || mDoseListStrip == null)
		{
			mIsAttached = false;
		}
		else
		{
			mIsAttached = true;
			mCancelDoseSelectionBtn.setOnClickListener(new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					if(mDateSelectedInterface != null)
						mDateSelectedInterface.panelDateCanceled();
					// Return to the full event list as well as telling the activity.
					setDate(null);
				}
			});
		}
		// Runs after mIsAttached is set, since setData fills nothing while that flag is false.
		setData();
	}
	/**
	 * Obtain an interface for the panel to send data to
	 * 
	 * @return an interface to send data to, null if it does not exist
	 */
	private PanelDateSelectedInterface getDateSelectedInterface()
	{
		// Null when the activity does not implement the interface, so every caller checks for null
		// before use.
		Activity activity = getActivity();
		if(activity instanceof PanelDateSelectedInterface)
			return (PanelDateSelectedInterface) activity;
		else
			return null;
	}
	/**
	 * Interact with the containing activity
	 * 
	 * @return the activity to interact with
	 */
	protected TagCardActivityInterface getTagCardActivityInterface()
	{
		Activity activity = getActivity();
		if(activity instanceof TagCardActivityInterface)
			return (TagCardActivityInterface) activity;
		else
			return null;
	}
	/**
	 * obtain the activity context
	 * @return the activity containing the context, or null if there is none
	 */
	private Activity getActivity()
	{
		Context context=getContext();
		// Unwrap ContextWrapper layers until an Activity is found; a chain ending in a non-wrapper
		// yields null.
		while (context instanceof ContextWrapper) 
		{
		   if (context instanceof Activity) 
		   {
		      return (Activity)context;
		   }
		   context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}
	@Override
	protected void onDetachedFromWindow() 
	{
		// Drop the view references so a detached panel holds none of them. The list also stops
		// pointing at mEnabledListner.
		mIsAttached = false;
		//prevent memory leaks
		mDoseDisplayType = null;
		mCancelDoseSelectionBtn = null;
		if(mMainEventList != null)
			mMainEventList.setEnabledState(null);
		mMainEventList = null;
		if(mDoseListStrip != null)
			mDoseListStrip.removeOnPageChangeListener(mOnPageChangeListener);
		mDoseListStrip = null;
		super.onDetachedFromWindow();

	}
	
	/**lock out the scrolling to the main list*/
	public void lockScrolls()
	{
		mListScrolable = false;
		// Locking also scrolls the main list back to its first row.
		if(mMainEventList != null)
			mMainEventList.smoothScrollToPosition(0);
	}
	public void unlockScrolls()
	{
		mListScrolable = true;
	}
	
	public void setData()
	{
		TagCardActivityInterface activityInteractor = getTagCardActivityInterface();
		if(activityInteractor == null || !mIsAttached)
		{
			// mDoseEvents is the same list the main adapter holds, so it is cleared in place
			// rather than replaced.
			mDoseEvents.clear();
			mAdapter.notifyDataSetChanged();
			mSwipeableDaysListPagerAdapter.notifyDataSetChanged();
		}
		else
		{
			this.mDateSpann.clear();
			this.mDoseEvents.clear();
			// Filled in place for the same reason; the adapter sees the new contents after
			// notifyDataSetChanged.
			mDoseEvents.addAll(activityInteractor.getEventList());
			//build a list of dates for the list
			if(mDoseEvents != null)
			{
				//get the first month with data
				DateTime startDate = null;
				DateTime endDate = null;
				if(activityInteractor.isFirstLastTimestampValid())
				{
					// Example: getLastEventTimestamp in mid-March and getFirstEventTimestamp in
					// early May give a span from March 1 00:00 through May 31 23:59:59, which is
					// 92 days.
					startDate = activityInteractor.getLastEventTimestamp().withDayOfMonth(1).withTimeAtStartOfDay();
					endDate = activityInteractor.getFirstEventTimestamp().dayOfMonth().withMaximumValue().hourOfDay().withMaximumValue().minuteOfHour().withMaximumValue().secondOfMinute().withMaximumValue();
				}
				if(startDate != null && endDate != null)
				{
					// One entry per day, each at the start of the day. If startDate is after
					// endDate, no pages are built.
					while(!startDate.isAfter(endDate))
					{
						mDateSpann.add(startDate);
						startDate = startDate.plusDays(1);
					}
				}
			}
			// Newest timestamp first. For equal timestamps, an event judged COMPLIANT is placed
			// after the other.
			Collections.sort(mDoseEvents, new SortTimeDescending());
			mAdapter.notifyDataSetChanged();
			mSwipeableDaysListPagerAdapter.notifyDataSetChanged();
		}
	}
	/**set the selected date in the dates panel list
	 * 
	 *@param date the day to be set, use null for none selected
	 */
	public void setDate(DateTime date)
	{
		// Null returns the panel to the full list and hides the cancel button.
		if(date == null)
		{
			if(mCancelDoseSelectionBtn != null)
				mCancelDoseSelectionBtn.setVisibility(View.INVISIBLE);
			if(mSlidingUpPanelTitle != null)
				mSlidingUpPanelTitle.setText("Dose Details");
			if(mDoseListStrip != null)
				mDoseListStrip.invalidate();
			if(mDoseDisplayType != null)
				mDoseDisplayType.setDisplayedChild(0);
		}
		else
		{
			if(mCancelDoseSelectionBtn != null)
				mCancelDoseSelectionBtn.setVisibility(View.VISIBLE);
			if(mSlidingUpPanelTitle != null)
				mSlidingUpPanelTitle.setText(date.toString("EE, MMMM d, yyyy"));
			if(mDoseListStrip != null)
			{	
				
				// The listener is removed while moving the pager, so a programmatic move does not
				// report a date back through panelDateSelected.
				mDoseListStrip.removeOnPageChangeListener(mOnPageChangeListener);
				// Entries are at the start of the day, so the time of date is dropped before
				// lookup. DateTime.equals also compares the zone, and indexOf gives -1 when no
				// entry matches.
				mDoseListStrip.setCurrentItem(mDateSpann.indexOf(date.withTimeAtStartOfDay()));
				mDoseListStrip.addOnPageChangeListener(mOnPageChangeListener);
			}
			if(mDoseDisplayType != null)
				mDoseDisplayType.setDisplayedChild(1);
		}
	}

	/**the interface to tranfer data back to the calendar view*/
	public interface PanelDateSelectedInterface
	{
		public void panelDateSelected(org.joda.time.DateTime selectedDate);
		public void panelDateCanceled();
	}
	/**
	 * One page per day in mDateSpann; getCount follows that list directly.
	 */
	public class SwipeableDaysListPagerAdapter extends PagerAdapter
	{
		//empty event list for when no data is available
		private ArrayList<MedicDoseEvent> mEmptyList = new ArrayList<MedicDoseEvent>();
		//context stored
		private Context mContext;
		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == object;
		}
		public SwipeableDaysListPagerAdapter(Context context)
		{
			mContext = context;
		}
		
		@Override
		public int getCount() 
		{
			return mDateSpann.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			DateTime selectedDate = mDateSpann.get(position);
			//inflate the template for the view
			ViewGroup dayDoseLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.daily_dose_list, container, false);
			dayDoseLayout.setTag(selectedDate);
			OnTouchTakeoverListView dayDoseList = (OnTouchTakeoverListView) dayDoseLayout.findViewById(R.id.daily_dose_list);
			dayDoseList.setEnabledState(mEnabledListner);
			TagCardActivityInterface activityInteractor = getTagCardActivityInterface(); 
			TextView noDoseDataIndicator = (TextView) dayDoseLayout.findViewById(R.id.no_dose_data_indicator);
			MedicationUnitHelper.replaceMedicationUnit(noDoseDataIndicator);
			if(activityInteractor != null)
			{
				//fill the list
				ArrayList<MedicDoseEvent> doseEvents = activityInteractor.getEventsOnDay(selectedDate.getYear(), selectedDate.getMonthOfYear(), selectedDate.getDayOfMonth());
				// A day with no events shows the indicator. INVISIBLE keeps the list's layout
				// space.
				if(doseEvents.isEmpty())
				{
					dayDoseList.setVisibility(View.INVISIBLE);
					noDoseDataIndicator.setVisibility(View.VISIBLE);
				}
				else
				{
					dayDoseList.setVisibility(View.VISIBLE);
					noDoseDataIndicator.setVisibility(View.GONE);
				}
				MedicDosesEventArrayAdapter dayAdapter = new MedicDosesEventArrayAdapter(container.getContext(), mDayListTemplate, doseEvents); 
				dayDoseList.setAdapter(dayAdapter);
			}
			else
			{
				//pass an empty list
				MedicDosesEventArrayAdapter dayAdapter = new MedicDosesEventArrayAdapter(container.getContext(), mDayListTemplate, mEmptyList); 
				dayDoseList.setAdapter(dayAdapter);
				dayDoseList.setVisibility(View.INVISIBLE);
				noDoseDataIndicator.setVisibility(View.VISIBLE);
			}
			container.addView(dayDoseLayout);
			return dayDoseLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			// Removes exactly the view that instantiateItem added and returned as the page key.
			container.removeView((View)object);
		}
		@Override
		public CharSequence getPageTitle(int position) 
		{
			return mDateSpann.get(position).toString("yyyy-MM-dd");
		}

		@Override
		public int getItemPosition(Object object) 
		{
			// POSITION_NONE makes every page rebuild on notifyDataSetChanged, so each day list is
			// refetched after setData.
			return POSITION_NONE;
		}
	}
	/**Adapter to populate a list of dose events*/
	public class MedicDosesEventArrayAdapter extends ArrayAdapter<MedicDoseEvent>
	{
		private int mRowTamplate;
		private ArrayList<MedicDoseEvent> mEventList;

		public MedicDosesEventArrayAdapter(Context context, int row_tamplate,
				ArrayList<MedicDoseEvent> eventlist) 
		{
			// The base ArrayAdapter gets no list. getCount and getView are overridden to read
			// mEventList, so every read must go through them.
			super(context, row_tamplate);
			mRowTamplate = row_tamplate;
			// A null list is treated as empty.
			if(eventlist != null)
				mEventList = eventlist;
			else
				mEventList = new ArrayList<MedicDoseEvent>();
		}
		@Override
		public boolean isEnabled(int position) 
		{
			// Rows are display only and cannot be clicked or selected.
			return false;
		}
		@Override
		public int getCount() 
		{
			return mEventList.size();
		}
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			return doseEventRow(mEventList.get(position), v, parent);
		}
		/**
		 * A new row is inflated on every call; v is not reused.
		 */
		public View doseEventRow(MedicDoseEvent event, View v, ViewGroup parent)
		{
			// Inflate a new row
			View singleDoseEventView = LayoutInflater.from(getContext()).inflate(
					mRowTamplate, parent, false);
			TextView mDate = (TextView) singleDoseEventView.findViewById(R.id.date);
			TextView mTime = (TextView) singleDoseEventView.findViewById(R.id.time);
			TextView mDose = (TextView) singleDoseEventView.findViewById(R.id.dose_label);
			TextView mMedicationType =  (TextView) singleDoseEventView.findViewById(R.id.medication_type);
			ImageView mCompliance = (ImageView) singleDoseEventView
					.findViewById(R.id.entry_compliance);
			// Each view may be null, so one method serves both row templates whatever ids they
			// contain.
			if (mDate != null) 
			{
				try 
				{
					mDate.setText(event.getDoseMedicDateTime()
							.getDateTime(MedicDateTime
									.getTimeZone()).toString("EE, MMM d, yyyy"));
				} catch (ECMTimestampException e) 
				{
					// An unreadable timestamp shows "--" instead of failing the whole row.
					mDate.setText("--");
					e.printStackTrace();
				}
			}
			if (mTime != null) 
			{
				try 
				{
					if (DateFormat.is24HourFormat(getContext())) 
					{
						mTime.setText(event.getDoseMedicDateTime()
								.getDateTime(MedicDateTime
										.getTimeZone()).toString("H:mm"));
					} else 
					{
						mTime.setText(event.getDoseMedicDateTime()
								.getDateTime(MedicDateTime
										.getTimeZone()).toString("h:mm aa"));
					}
				} catch (ECMTimestampException e) 
				{
					mTime.setText("--");
					e.printStackTrace();
				}
			}
			//set the values from the dose configuration
			TagCardActivityInterface interactor = getTagCardActivityInterface();
			if(mDose != null)
			{
				if(interactor == null)
				{
					//there is no information about the dose
					mDose.setText("");
				}
				else
				{
					PackageConfig.DoseConfigurationRow tableRow = interactor.getDoseConfig(event);
					// The label is shown only when the row has a non-empty medication type.
					if(tableRow != null && tableRow.getMedicationType() != null && !tableRow.getMedicationType().isEmpty())
						mDose.setText(tableRow.getLabel());
					else
						mDose.setText("");
				}
			}
			if(mMedicationType != null)
			{
				// The type is hidden whenever an indicator is selected (non-null) or there is no
				// activity to ask.
				if(interactor == null || interactor.getSelectedMedicationTypeIndicator() != null)
				{
					//the medication type is not shown
					mMedicationType.setText("");
					mMedicationType.setVisibility(View.GONE);
				}
				else
				{
					PackageConfig.DoseConfigurationRow tableRow = interactor.getDoseConfig(event);
					if(tableRow != null && tableRow.getMedicationType() != null && !tableRow.getMedicationType().isEmpty())
					{
						mMedicationType.setText(tableRow.getMedicationType());
						mMedicationType.setVisibility(View.VISIBLE);
					}
					else
					{
						mMedicationType.setText("");
						mMedicationType.setVisibility(View.GONE);
					}
				}
			}
			if (mCompliance != null) 
			{
				// Without an activity every row shows the not-defined indicator. A null from
				// getCompliance gets the same image.
				ComplianceUnitType complianceType = ComplianceUnitType.NOT_DEFINED;
				if(interactor != null)
				{
					complianceType = interactor.getCompliance(event);
				}
				// Below API 16 (JELLY_BEAN) the image is left as the row template has it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				{
					if (complianceType == null) 
					{
						mCompliance.setImageResource(R.drawable.not_defined_indicator);
					} else 
					{
						switch (complianceType) 
						{
						case COMPLIANT:
							mCompliance.setImageResource(R.drawable.compliant_indicator);
							break;
						case NOT_COMPLIANT:
							mCompliance.setImageResource(R.drawable.noncompliant_indicator);
							break;
						case NOT_DEFINED:
						default:
							mCompliance
									.setImageResource(R.drawable.not_defined_indicator);
						}
					}
				}
			}
			return singleDoseEventView;
		}
	}
	private class SortTimeDescending implements Comparator<MedicDoseEvent> 
	{
		/**
		 * Descending by timestamp: a later event returns -1 and sorts first.
		 */
		public int compare(MedicDoseEvent e1, MedicDoseEvent e2) 
		{
			//0. entering dates in the right order
			if (e1.getTimestamp() < e2.getTimestamp())
			{
				return 1;
			}
			if (e1.getTimestamp() > e2.getTimestamp()) 
			{
				return -1;
			}
			TagCardActivityInterface interactor = getTagCardActivityInterface();
			ComplianceUnitType defautType = ComplianceUnitType.NOT_DEFINED;
			if(interactor != null)
			{
				//1. compliant over noncompliant
				boolean c1 = interactor.getCompliance(e1) == ComplianceUnitType.COMPLIANT;
				boolean c2 = interactor.getCompliance(e2) == ComplianceUnitType.COMPLIANT;
				if(c1 && !c2)
					return 1;
				else if(c2 && !c1)
					return -1;
			}
			return 0;
		}
	}
}
