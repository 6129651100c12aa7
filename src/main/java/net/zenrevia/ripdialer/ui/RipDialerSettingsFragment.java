/*
 * Builds the dialer settings screen, where each toggle stores its new value in
 * LocalUserPreferences, and the enabled, roaming and VoIP toggles also drive VoIPServiceHelper.
 * Template rows and image buttons open other screens through the navigation listener or
 * MainActivity. updateTogglesPosition settles dependent flags, such as roaming needing VoIP and a
 * pending enable-VoIP request, then sets every toggle from the stored preferences; it runs on
 * resume and after the VoIP-related clicks. The blue list row's visibility depends on biz mode and
 * the caller ID count, and is recomputed on biz changes and on the "caller_ids_changed" event
 * until onDestroyView unsubscribes.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selrorix.riphub.helper.PreferencesHelper;
import com.selrorix.riphub.helper.ViewsHelper;
import com.selrorix.riphub.helper.VoIPServiceHelper;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;

public class RipDialerSettingsFragment extends ActionBarFragment
{
	/**
	 * The hosting activity, captured in onCreateView and used for toasts, preference objects and
	 * the roaming label resources.
	 */
	private Context mContext;
	/**
	 * Checked state is written only by updateTogglesPosition from preferences; click handlers read
	 * the state the user just flipped and store it.
	 */
	private ToggleButton mToggleEnabled, mToggleAuto, mToggleBiz, mToggleVoip, mToggleIntl, mToggleRoaming, mToggleIncoming;
	private NavigationListener mNavigationListener;
	private LocalUserPreferences mLocalUserPreferences;
	private VoIPServiceHelper mVoipServiceHelper;
	/**
	 * Root of the inflated layout; setBizLayout passes it on, cast to ViewGroup, to
	 * setBluelistLayout.
	 */
	private View mMainView; 
	/**
	 * Cached so setBluelistLayout can change its visibility from the event callback without
	 * another lookup.
	 */
	private View mBluelistLayout;
	/**
	 * Kept so onDestroyView can unsubscribe the same instance that onCreateView registered.
	 */
	private EventSubscriber mCallerIdsSubscriber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(getString(R.string.app_name), "RipDialerSettingsFragment: onCreateView");
		
		mMainView = inflater.inflate(R.layout.fragment_rip_dialer_settings, container, false);
		
		mContext = getActivity();
		mLocalUserPreferences = new LocalUserPreferences(mContext);
		mVoipServiceHelper = new VoIPServiceHelper(mContext);
 
		mToggleVoip = (ToggleButton)mMainView.findViewById(R.id.voip_mode);
		// The international row is hidden here, yet mToggleIntl is still wired and kept in sync
		// below.
		mMainView.findViewById(R.id.intl_layout).setVisibility(View.GONE);
		
		// Outside the vertical template the VoIP toggle is hidden and disabled; INVISIBLE keeps
		// its space in the layout.
		if(!( new PreferencesHelper(mContext).isVerticalTemplate() ))
		{	//VoIP mode allways on.
		    mToggleVoip.setVisibility(View.INVISIBLE);
		    mToggleVoip.setEnabled(false);
		}
		
		mToggleEnabled = (ToggleButton)mMainView.findViewById(R.id.enabled);
		mToggleEnabled.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ToggleButton compoundButton = (ToggleButton)view;
				boolean value = compoundButton.isChecked();
				mLocalUserPreferences.setRipDialerEnabled(value);
				// Only turning the dialer off has side effects: VoIP is disabled,
				// updateTogglesPosition then forces roaming off because VoIP is off, and the
				// helper refreshes.
				if(!value)
				{	// Pressed: Disable MiVMO
					mVoipServiceHelper.disableVoIPModeAndService();
					updateTogglesPosition();
					mVoipServiceHelper.forceRefresh();
				}
			}
		});
		
		mToggleAuto = (ToggleButton)mMainView.findViewById(R.id.auto_dial);
		mToggleAuto.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ToggleButton compoundButton = (ToggleButton)view;
				boolean value = compoundButton.isChecked();
				mLocalUserPreferences.setRipDialerAutoDial(value);
				// Runs after the value is stored, so the check sees the new auto-dial state;
				// container's context is later cast to MainActivity in the dialog.
				checkDefaultReplicall(container.getContext());
			}
		});
		
		mToggleBiz = (ToggleButton)mMainView.findViewById(R.id.biz_mode);
		mToggleBiz.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ToggleButton compoundButton = (ToggleButton)view;
				boolean value = compoundButton.isChecked();
				mLocalUserPreferences.setRipDialerBizMode(value);
				checkDefaultReplicall(container.getContext());
				// Shows or hides the caller IDs row and recomputes the blue list row for the new
				// biz value.
				setBizLayout(mMainView);
			}
		});

		mToggleIncoming = (ToggleButton)mMainView.findViewById(R.id.call_info);
		mToggleIncoming.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ToggleButton compoundButton = (ToggleButton)view;

				boolean value = compoundButton.isChecked();
				mLocalUserPreferences.setIncomingScreen(value);
			}
		});

		// In MiVMO mode or outside the vertical template the biz toggle is labelled as replicall
		// mode.
		if (mLocalUserPreferences.getIsMivmo() || !(new PreferencesHelper(mContext).isVerticalTemplate())) {
			TextView toggleBizLabel = (TextView) mMainView.findViewById(R.id.biz_mode_label);
			toggleBizLabel.setText(getString(R.string.replicall_mode));
		}

		mToggleIntl = (ToggleButton)mMainView.findViewById(R.id.intl_mode);
		mToggleIntl.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ToggleButton compoundButton = (ToggleButton)view;
				boolean value = compoundButton.isChecked();
				mLocalUserPreferences.setRipDialerIntlMode(value);
			}
		});
		
		mToggleRoaming = (ToggleButton) mMainView.findViewById(R.id.roaming_mode);
		mToggleRoaming.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// When the dialer is off only a toast appears; the toggle has already flipped
				// visually, and the updateTogglesPosition call at the end puts it back to the
				// stored value.
				if(!mLocalUserPreferences.getRipDialerEnabled())
				{ 
					Toast my_toast = Toast.makeText(mContext, getString(R.string.not_enabled), Toast.LENGTH_LONG);
			        my_toast.setGravity( Gravity.CENTER, 0, 0);
			        my_toast.show();
				}
				else
				{
					ToggleButton compoundButton = (ToggleButton)view;
					boolean value=compoundButton.isChecked();

					if(value)
					{	// PRESSED: Enable MiVMO
						mVoipServiceHelper.enableVoIPMode();
						// Roaming is stored as on only if the VoIP preference reads true after
						// enableVoIPMode; otherwise it stays off and the toggle is reset below.
						if(mLocalUserPreferences.getRipDialerVoipMode())
						{
							mLocalUserPreferences.setRipDialerRoamingMode(true);
						}
						updateTogglesPosition();
					}
					else
					{	// UNPRESSED : Disable MiVMO
						mLocalUserPreferences.setRipDialerRoamingMode(false);
						// Turning roaming off on the vertical template leaves VoIP running; on
						// other templates VoIP mode and the service are turned off too.
						if( !(new PreferencesHelper(mContext).isVerticalTemplate()) )
						{	// VoIP mode always on vertical template.
							mVoipServiceHelper.disableVoIPModeAndService();
						}
					}
					mVoipServiceHelper.forceRefresh();
				}
				// Runs in every branch, so the toggles always end up matching the stored
				// preferences.
				updateTogglesPosition();
			}
        });

		if (mLocalUserPreferences.getIsMivmo() || !(new PreferencesHelper(mContext).isVerticalTemplate()))
		{
			TextView roamingLabel = (TextView) mMainView.findViewById(R.id.roaming_mode_label);
			roamingLabel.setText(getResources().getString(R.string.rh_roaming_mode));

			mToggleRoaming.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.slider_voip));
		}		

        mToggleVoip.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if(!mLocalUserPreferences.getRipDialerEnabled())
                { // Not enabled
                    Toast my_toast = Toast.makeText(mContext, getString(R.string.not_enabled), Toast.LENGTH_LONG);
                    my_toast.setGravity(Gravity.CENTER, 0, 0);
                    my_toast.show();
                }
                else
                { // Enabled
                    ToggleButton compoundButton = (ToggleButton) view;
                    boolean value = compoundButton.isChecked();
                    if (value)
                    { // Pressed: Enable VoIP mode and start Service if needed
                       // Enabling alone does not call updateTogglesPosition before the refresh;
                       // the call after the branch resyncs all toggles.
                       mVoipServiceHelper.enableVoIPMode();
                    }
                    else
                    { // Unpressed: disable VoIP mode and stop Service if needed
                        mVoipServiceHelper.disableVoIPModeAndService();
                    }
                    mVoipServiceHelper.forceRefresh();
                }
                updateTogglesPosition();
            }
        });

		// Each template row calls the navigation listener; until setNavigationListener is called,
		// clicks on these rows do nothing.
		ViewsHelper.setupTemplateBoxAndButton(
				mMainView.findViewById(R.id.group_grey_list_layout), 
				getString(R.string.group_grey_list), 
				getString(R.string.group_grey_list_description), 
				getResources().getDrawable(R.drawable.edit_button),
			new View.OnClickListener()
			{ @Override public void onClick(View v) 
				{
					if(mNavigationListener != null)
						mNavigationListener.onNavigationRequest(R.layout.fragment_group_grey_list);
				}
			});
		
		
		ViewsHelper.setupTemplateBoxAndButton(
				mMainView.findViewById(R.id.greylist_layout), 
				getString(R.string.white_list), 
				getString(R.string.white_list_description), 
				getResources().getDrawable(R.drawable.edit_button),
			new View.OnClickListener()
			{ 
				@Override
				public void onClick(View view)
                {
                    if(mNavigationListener != null)
                        mNavigationListener.onNavigationRequest(R.layout.fragment_white_list);
                }
            });

		ViewsHelper.setupTemplateBoxAndButton(
				mMainView.findViewById(R.id.replicall_layout),
				getString(R.string.caller_ids),
				getString(R.string.caller_ids_description),
				getResources().getDrawable(R.drawable.edit_button),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mNavigationListener != null)
							mNavigationListener.onNavigationRequest(R.layout.fragment_edit_caller_ids);
					}
				});

		mBluelistLayout = mMainView.findViewById(R.id.bluelist_layout);
		ViewsHelper.setupTemplateBoxAndButton(
				mBluelistLayout,
				getString(R.string.blue_list),
				getString(R.string.blue_list_description),
				getResources().getDrawable(R.drawable.edit_button),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mNavigationListener != null)
							mNavigationListener.onNavigationRequest(R.layout.fragment_blue_list);
					}
				});

		ImageButton aboutIB = (ImageButton)mMainView.findViewById(R.id.about_ib);
		aboutIB.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Assumes the fragment is hosted by MainActivity; any other host throws
				// ClassCastException on click.
				MainActivity context = ((MainActivity)container.getContext());
				context.goToFragment(R.layout.fragment_about);
			}
		});

		ImageButton helpIB = (ImageButton)mMainView.findViewById(R.id.help_ib);
		helpIB.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity context = ((MainActivity)container.getContext());
			}
		});

		ImageButton resetIB = (ImageButton)mMainView.findViewById(R.id.reset_ib);
		resetIB.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity context = ((MainActivity)container.getContext());
				context.goToFragment(R.layout.fragment_app_settings);
			}
		});
		
		// Sets the initial row visibility before subscribing, so the screen is correct even if no
		// event ever arrives.
		setBizLayout(mMainView);
		setBluelistLayout(container);

		// When the caller ID list changes, the blue list row must be recomputed, since its
		// visibility depends on how many caller IDs there are. It is unsubscribed when the view goes.
		EventAggregator.getInstance().subscribe("caller_ids_changed", mCallerIdsSubscriber = new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				setBluelistLayout(container);
			}
		});

		// The stored show-help flag picks which of the two is called; mHelpClick later clears it.
		if (mLocalUserPreferences.getSettingsShowHelp())
			showHelp();
		else
			showScreen();

		return mMainView;
	}

	void showHelp()
	{

	}
	/**
	 * Clears the show-help flag so later views go straight to showScreen, then shows the normal
	 * screen right away.
	 */
	View.OnClickListener mHelpClick = new View.OnClickListener()
	{ @Override public void onClick(View v) 
		{
			LocalUserPreferences localPrefs = new LocalUserPreferences(getActivity());
			localPrefs.setSettingShowHelp(false);
			showScreen();
		}
	};

	void showScreen()
	{
		// Leaves fullscreen and brings back the action bar.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActionBar().show();
	}


	private void setBizLayout(View view)
	{
		View replicallLayout = view.findViewById(R.id.replicall_layout);
		replicallLayout.setVisibility(mLocalUserPreferences.getRipDialerBizMode() ? View.VISIBLE : View.GONE);
		setBluelistLayout((ViewGroup)view);
	}

	private void setBluelistLayout(ViewGroup container)
	{
		// The blue list shows only in biz mode when the caller ID count is not exactly one. For
		// example, 0 IDs makes it visible, 1 hides it, and 3 makes it visible.
		if (mLocalUserPreferences.getRipDialerBizMode() == true) {
			CallerIdCacheRepository cidRepo = new CallerIdCacheRepository(container.getContext());
			mBluelistLayout.setVisibility(cidRepo.getAll().size() == 1 ? View.GONE : View.VISIBLE);
		}
		else
			mBluelistLayout.setVisibility(View.GONE);
	}

	public void setNavigationListener(NavigationListener listener)
	{
		this.mNavigationListener = listener;
	}
	
	public void checkDefaultReplicall(final Context context) 
	{
		// Prompts only when auto-dial and biz mode are both on and more than one caller ID exists
		// without a default. For example, 2 IDs with none marked as default opens the dialog,
		// while 1 ID or any default does nothing.
		if(mLocalUserPreferences.getRipDialerAutoDial() && mLocalUserPreferences.getRipDialerBizMode())
		{
			CallerIdCacheRepository cidRepo = new CallerIdCacheRepository(context);
		 	List<DialerCallerId> cidList = cidRepo.getAll();
		 	if(cidList.size()>1)
		 	{
		 		boolean def=false;
		 		// There is no early break; any entry marked as default makes def true.
		 		for(int i=0;i<cidList.size();i++)
		 			if(cidList.get(i).getDefault()) def = true;
		 		if(!def)
		 		{	// Ask user to set default replicall
					new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.default_replicall_title))
					.setMessage(getString(R.string.default_replicall_text))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                         @Override
						 public void onClick(DialogInterface dialog, int which)
                         {
							 // OK swaps the container for the caller ID editor and adds it to the
							 // back stack, so Back returns here.
							 MainActivity activity  = (MainActivity) context;
							 FragmentManager fragmentManager = activity.getSupportFragmentManager();
							 fragmentManager.beginTransaction()
							 .replace(R.id.container, new EditCallerIdsFragment())
							 .addToBackStack(null)
							 .commit();
						 }
					})
					.setNegativeButton(android.R.string.cancel, null)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		 		}
		 	}
		}
	}
	
	public void updateTogglesPosition()
	{
		// Roaming requires VoIP, so with VoIP off roaming is cleared first.
		if(!mLocalUserPreferences.getRipDialerVoipMode())
		{	// Force roaming mode off.
			mLocalUserPreferences.setRipDialerRoamingMode(false);
		}
		if(mLocalUserPreferences.getRipDialerRoamingMode() && !mLocalUserPreferences.getRipDialerVoipMode())
		{	// Force VoIP mode on if roaming mode on.
			mLocalUserPreferences.setRipDialerVoipMode(true);
			mVoipServiceHelper.forceRefresh();
		}
		
		// A pending enable-VoIP request turns VoIP on once; because this comes after the roaming
		// step, roaming stays off in that pass.
		if(mLocalUserPreferences.getEnableVoIPModeFlag() && !mLocalUserPreferences.getRipDialerVoipMode())
		{
			mLocalUserPreferences.setRipDialerVoipMode(true);
			mVoipServiceHelper.forceRefresh();
		}
		// Cleared on every call, so each request is applied only once.
		mLocalUserPreferences.setEnableVoIPModeFlag(false);
		
		// setChecked does not fire the OnClickListeners, so pushing preferences into the toggles
		// causes no writes back.
		mToggleEnabled.setChecked(mLocalUserPreferences.getRipDialerEnabled());
		mToggleAuto.setChecked(mLocalUserPreferences.getRipDialerAutoDial());
		mToggleBiz.setChecked(mLocalUserPreferences.getRipDialerBizMode());
		mToggleIntl.setChecked(mLocalUserPreferences.getRipDialerIntlMode());
		mToggleRoaming.setChecked(mLocalUserPreferences.getRipDialerRoamingMode());
		mToggleVoip.setChecked(mLocalUserPreferences.getRipDialerVoipMode());
		mToggleIncoming.setChecked(mLocalUserPreferences.getIncomingScreen());
	}
	
	
	@Override
	public void onResume()
	{
		Log.d(getString(R.string.app_name), "RipDialerSettingsFragment: onResume");
		super.onResume();
		// Resyncs the toggles with preferences that may have changed while the screen was away,
		// then refreshes the helper.
		updateTogglesPosition();
		mVoipServiceHelper.refresh();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Pairs with the subscribe in onCreateView; without it, the callback would keep working on
		// a destroyed view.
		EventAggregator.getInstance().unsubscribe("caller_ids_changed", mCallerIdsSubscriber);
	}
	
}
