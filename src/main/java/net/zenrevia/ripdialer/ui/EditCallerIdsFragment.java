/*
 * Screen fragment for managing caller ids. It shows the cached list minus its first entry and lets
 * the user add a number through a two-step code request and verification. It also sends edit,
 * delete and default changes from EditCallerIdsAdapter to the server as tasks keyed by the SIM's
 * IMSI. Each task that changes data ends in refreshCallerIds, whose GetCallerIdsTask result
 * replaces the CallerIdCacheRepository contents and refills the adapter. While the view exists,
 * the list is also refilled from the cache on every "caller_ids_changed" event.
 */
package net.zenrevia.ripdialer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selrorix.riphub.helper.ViewsHelper;

import java.util.ArrayList;
import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.CallerIdsRequest;
import net.zenrevia.ripdialer.client.DefaultCallerIdRequest;
import net.zenrevia.ripdialer.client.DeleteCallerIdRequest;
import net.zenrevia.ripdialer.client.RequestCallerIdCodeRequest;
import net.zenrevia.ripdialer.client.UpdateCallerIdRequest;
import net.zenrevia.ripdialer.client.VerifyCallerIdCodeRequest;
import net.zenrevia.ripdialer.common.EventAggregator;
import net.zenrevia.ripdialer.common.EventSubscriber;
import net.zenrevia.ripdialer.data.CallerIdCacheRepository;
import net.zenrevia.ripdialer.data.LocalUserPreferences;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.AsyncTaskBase;
import net.zenrevia.ripdialer.task.DefaultCallerIdTask;
import net.zenrevia.ripdialer.task.DeleteCallerIdTask;
import net.zenrevia.ripdialer.task.GetCallerIdsTask;
import net.zenrevia.ripdialer.task.RequestCallerIdCodeTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;
import net.zenrevia.ripdialer.task.UpdateCallerIdTask;
import net.zenrevia.ripdialer.task.VerifyCallerIdCodeTask;

public class EditCallerIdsFragment extends ActionBarFragment {

	/**
	 * Taken from the container in onCreateView and then used for every task, dialog and
	 * repository, so none of them can run before the view has been created.
	 */
	private Context mContext;
	private EditCallerIdsAdapter mAdapter;
	/**
	 * Read once each time the view is created; every request sent from this screen carries it.
	 */
	private String mImsi;
	/**
	 * Only code, verification and refresh tasks are added, and entries are never removed, so
	 * onPause cancels every such task started since the fragment was created.
	 */
	private List<AsyncTaskBase> mTasks = new ArrayList<AsyncTaskBase>();
	/**
	 * Stays hidden until a code request succeeds, and is hidden again after a successful
	 * verification.
	 */
	private LinearLayout mVerifyCodeLayout;
	private EventSubscriber mCallerIdsSubscriber;
	/**
	 * Holds the last created instance in a static field, replaced each time a view is created and
	 * cleared when the view is destroyed.
	 */
	public static EditCallerIdsFragment mThis;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActionBar().setTitle(R.string.caller_ids);
		mContext = container.getContext();
		mThis = this;
		final SimHelper simHelper = new SimHelper(mContext);
		mImsi = simHelper.getImsi();
		View view = inflater.inflate(R.layout.fragment_edit_caller_ids, container, false);
		
		final EditText callerIdCountryCodeText = (EditText) view.findViewById(R.id.caller_id_country_code_text);
		final EditText callerIdNumberText = (EditText) view.findViewById(R.id.caller_id_number_text);
		final EditText verifyText = (EditText) view.findViewById(R.id.verification_code_text);
		callerIdNumberText.setFilters(new InputFilter[] { InputFilterFactory.createNumberFilter() });
		LocalUserPreferences prefs = new LocalUserPreferences(mContext);
		// The country code field starts out filled with the user's stored country code.
		callerIdCountryCodeText.setText(prefs.getCountryCode());
		callerIdCountryCodeText.setFilters(new InputFilter[] { InputFilterFactory.createNumberFilter() });
		mVerifyCodeLayout = (LinearLayout)view.findViewById(R.id.page4_smscode_layout);
		mVerifyCodeLayout.setVisibility(View.GONE);
		
		CallerIdCacheRepository repo = new CallerIdCacheRepository(container.getContext());
    	// Index 0 of the cache is treated as the default entry and kept out of the editable list.
    	// The same removal is repeated in the event subscriber and after each refresh, so the
    	// cache must hold at least one entry.
    	List<DialerCallerId> callerIds = repo.getAll();
		// Take out the default
    	callerIds.remove(0);
    	
		mAdapter = new EditCallerIdsAdapter(callerIds, getLayoutInflater(savedInstanceState));
		mAdapter.setEditCallerIdListener(new EditCallerIdClickedListener() {
			@Override
			public void onEditCallerId(final int idCallerId, String name) {
								
				final EditCallerIdDialogFragment dialog = new EditCallerIdDialogFragment();
				dialog.setName(name);
				dialog.setOkListener(new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The new name is read from the dialog only when OK is pressed. This task
						// is not tracked in mTasks, and when it completes the list is refreshed
						// whatever the result.
						UpdateCallerIdTask task = new UpdateCallerIdTask(mContext, mUpdateCidTaskFinishedListener);
						UpdateCallerIdRequest request = new UpdateCallerIdRequest(idCallerId, mImsi, dialog.getName());
						task.execute(request);
						
					}
				});
								
				dialog.show(getFragmentManager(), "edit_caller_id_fragment");
			}
		});
		
		mAdapter.setDeleteRequestListener(new DeleteRequestListener<DialerCallerId>() {
			@Override
			public void onDeleteRequest(DialerCallerId callerId) {
				DeleteCallerIdTask task = new DeleteCallerIdTask(mContext, mDeleteCidTaskFinishedListener);
				DeleteCallerIdRequest request = new DeleteCallerIdRequest(callerId.getId(), mImsi);
				task.execute(request);
			}
		});
		
		mAdapter.setDefaultRequestListener(new DefaultRequestListener<DialerCallerId>() {
			@Override
			public void onDefaultRequest(DialerCallerId callerId, boolean check) {
				// Setting a default reuses the delete completion listener, which only refreshes
				// the list. Unchecking sends the literal "none" instead of a number; for example,
				// unchecking an entry sends DefaultCallerIdRequest("none", imsi).
				DefaultCallerIdTask task = new DefaultCallerIdTask(mContext, mDeleteCidTaskFinishedListener);
				String number = "none";
				if (check) {
     		    	number = callerId.getNumber();
     		    }
				DefaultCallerIdRequest request = new DefaultCallerIdRequest(number, mImsi);
				task.execute(request);
			}
		});

		ListView listView = (ListView) view.findViewById(R.id.edit_callerid_list);
		listView.setAdapter(mAdapter);
		
		ImageButton submitButton = (ImageButton) view.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Requires at least 1 country code character and 2 number characters; for example,
				// code "1" with number "5" is rejected before any request is made.
				if (callerIdCountryCodeText.getText().length() < 1
						|| callerIdNumberText.getText().length() < 2) {
					showErrorDialog(mContext.getString(R.string.invalid_country_code_and_number));
					return;
				}
				
				ActivityHelper.hideKeyboardIfVisible(getActivity());
				makeCodeRequest(callerIdCountryCodeText, callerIdNumberText);
				
			}
		});
		
		ImageButton verifyButton = (ImageButton) view.findViewById(R.id.verify_button);
		verifyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// EditText.length() is the length of its text, so only an empty code is rejected
				// here.
				if (verifyText.length() == 0) {
					showErrorDialog(mContext.getString(R.string.enter_verification_code));
					return;
				}
				
				ActivityHelper.hideKeyboardIfVisible(getActivity());
				makeVerifyCodeRequest(verifyText, callerIdCountryCodeText, callerIdNumberText);
				
			}
		});
		
		// Each new view adds a subscriber, which is removed when the view is destroyed.
		EventAggregator.getInstance().subscribe("caller_ids_changed", mCallerIdsSubscriber = new EventSubscriber() {
			@Override
			public void onEventTriggered(String eventName, Object publisher, Bundle data) {
				CallerIdCacheRepository repo = new CallerIdCacheRepository(mContext);
		    	List<DialerCallerId> callerIds = repo.getAll();
		    	// Take out the default
		    	callerIds.remove(0);
				
				// This path reads the local cache only; no server request is made.
				mAdapter.fill(callerIds);
			}
		});
		
		String title = getString(R.string.update_replicall_numbers);
		String desc = getString(R.string.update_replicall_and_branding_description);
		Drawable drawableImage = getResources().getDrawable(R.drawable.icon_update);
		ViewsHelper.setupTemplateBoxAndButton(view.findViewById(R.id.update_layout), title, 
				desc, drawableImage, new View.OnClickListener() {
					
					@Override
					public void onClick(View view_) {
						// The update box's button starts a full refresh from the server.
						refreshCallerIds();
					}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the subscribe in onCreateView, so the adapter of a destroyed view stops getting
		// events; mThis is cleared at the same time.
		EventAggregator.getInstance().unsubscribe("caller_ids_changed", mCallerIdsSubscriber);
		mThis = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		for (AsyncTaskBase task : mTasks) {
			// Cancellation may interrupt running work, and the cancelled tasks stay in mTasks
			// afterwards.
			task.cancel(true);
		}
	}

	private void showErrorDialog(String message) {
		new AlertDialog.Builder(mContext)
			.setMessage(message)
			.setNeutralButton(R.string.ok, null)
			.setIcon(android.R.drawable.ic_dialog_info)
			.show();
	}

	private void makeCodeRequest(final EditText callerIdCountryCodeText, final EditText callerIdNumberText) {
		LocalUserPreferences prefs = new LocalUserPreferences(mContext);
		String callerIdCountryCode = callerIdCountryCodeText.getText().toString();
		String callerIdNumber = callerIdNumberText.getText().toString();
		RequestCallerIdCodeTask requestCodeTask =
				new RequestCallerIdCodeTask(mContext, mRequestTaskFinishedListener);
		mTasks.add(requestCodeTask);
		// The request carries the user's stored country code and original number together with the
		// new caller id, which is read from the fields at click time.
		requestCodeTask.execute(new RequestCallerIdCodeRequest(
				mImsi, prefs.getCountryCode(), prefs.getOriginalNumber(),
				callerIdCountryCode, callerIdNumber));
	}

	private void makeVerifyCodeRequest(
			final EditText verifyText, final EditText callerIdCountryCodeText, final EditText callerIdNumberText) {
		LocalUserPreferences prefs = new LocalUserPreferences(mContext);
		String code = verifyText.getText().toString();
		String callerIdCountryCode = callerIdCountryCodeText.getText().toString();
		String callerIdNumber = callerIdNumberText.getText().toString();
		VerifyCallerIdCodeTask verifyCodeTask =
				new VerifyCallerIdCodeTask(mContext, mVerifyTaskFinishedListener);
		mTasks.add(verifyCodeTask);
		// The same four values as in the code request are sent with the code, read again from the
		// fields; editing them between the two steps changes what gets verified.
		verifyCodeTask.execute(new VerifyCallerIdCodeRequest(code,
				mImsi, prefs.getCountryCode(), prefs.getOriginalNumber(),
				callerIdCountryCode, callerIdNumber));
	}

	public void refreshCallerIds() {
		GetCallerIdsTask callerIdsTask =
				new GetCallerIdsTask(false, mContext, mGetCidsTaskFinishedListener);
		mTasks.add(callerIdsTask);
		callerIdsTask.execute(new CallerIdsRequest(mImsi));
	}

	private final TaskFinishedListener<Boolean> mRequestTaskFinishedListener =
			new TaskFinishedListener<Boolean>() {
		@Override
		public void onTaskFinished(Boolean result) {
			// A null or false result leaves the verification section hidden and publishes nothing.
			if (result == null || !result) {
				return;
			}
			mVerifyCodeLayout.setVisibility(View.VISIBLE);
			Bundle bundle = new Bundle();
			bundle.putString("operation_desc", mContext.getString(R.string.incoming_call_to_number));
			// The "operation_feedback" event carries its text under the "operation_desc" key, with
			// this listener passed as the publisher.
			EventAggregator.getInstance().publish("operation_feedback", this, bundle);
		}
	};
	
	private final TaskFinishedListener<Boolean> mVerifyTaskFinishedListener =
			new TaskFinishedListener<Boolean>() {
		@Override
		public void onTaskFinished(Boolean result) {
			if (result != null && result) {
				mVerifyCodeLayout.setVisibility(View.GONE);
			}
			// The list is refreshed after every verification attempt, whether it succeeded or not;
			// only success hides the code entry again.
			refreshCallerIds();
		}
	};
	
	private final TaskFinishedListener<List<DialerCallerId>> mGetCidsTaskFinishedListener =
			new TaskFinishedListener<List<DialerCallerId>>() {
		@Override
		public void onTaskFinished(List<DialerCallerId> result) {
			// A failed fetch returns early and leaves both the cache and the list unchanged.
			if (result == null) {
				return;
			}
			CallerIdCacheRepository repo = new CallerIdCacheRepository(mContext);
			// The server list replaces the cache first, and the adapter is then filled from the
			// cache, so it shows the same data the event subscriber would.
			repo.replaceAll(result);
			List<DialerCallerId> callerIds = repo.getAll();
			// Take out the default
			callerIds.remove(0);
			mAdapter.fill(callerIds);
		}
	};

	private final TaskFinishedListener<Boolean> mUpdateCidTaskFinishedListener =
		new TaskFinishedListener<Boolean>() {
		@Override
		public void onTaskFinished(Boolean result) {
			// Any completion, successful or not, triggers a refresh.
			refreshCallerIds();
		}
	};
	
	private final TaskFinishedListener<Boolean> mDeleteCidTaskFinishedListener =
		new TaskFinishedListener<Boolean>() {
		@Override
		public void onTaskFinished(Boolean result) {
			refreshCallerIds();		
		}
	};


}
