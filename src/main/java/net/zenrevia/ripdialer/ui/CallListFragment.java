/*
 * Lists up to 100 calls for the SIM's caller id and opens a detail dialog for a tapped call.
 * onCreateView starts GetCallListTask with a request built from the caller number and the limit,
 * then inflates the layout. The task's listener either shows an error toast and backs out, or
 * binds the result to a CallListAdapter and wires row clicks to CallDetailFragment. The listener
 * depends on mView and mThis, both set in onCreateView.
 */
package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.client.GetCallListRequest;
import net.zenrevia.ripdialer.data.model.Call;
import net.zenrevia.ripdialer.helper.SimHelper;
import net.zenrevia.ripdialer.task.GetCallListTask;
import net.zenrevia.ripdialer.task.TaskFinishedListener;

public class CallListFragment extends ActionBarFragment {

    private Activity mThis;
    private List<Call> mCallList;
    private CallListAdapter mAdapter;
    private View mView;
    /**
     * Sent in the request as the string "100".
     */
    private static final int queryLimit = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is taken from the container's context, so this fragment needs a non-null
        // container.
        mThis = (Activity)container.getContext();

        // The list is cleared and reloaded on every view creation, so each recreation issues a
        // fresh request.
        mCallList = null;
        loadCallList();

        getActionBar().setTitle(R.string.call_list_title);

        mView = inflater.inflate(R.layout.fragment_call_list, container, false);

        return mView;
    }

    public void loadCallList() {
        GetCallListTask aTask = new GetCallListTask(mThis,mGetCallListFinishedListener);
        SimHelper simHelper = new SimHelper(mThis);
        // The caller id number is read from SimHelper each time a load starts.
        aTask.execute(new GetCallListRequest[]{new GetCallListRequest(simHelper.getCallerId().getNumber(),Integer.toString(queryLimit))});
    }

    private TaskFinishedListener<List<Call>> mGetCallListFinishedListener = new TaskFinishedListener<List<Call>>() {
        @Override
        public void onTaskFinished(List<Call> result) {
            // A null result marks a failed request: a centered long toast is shown, then
            // onBackPressed leaves the screen.
            if (result == null) {
                Toast my_toast = Toast.makeText(mThis, mThis.getString(R.string.error_calllist), Toast.LENGTH_LONG);
                my_toast.setGravity(Gravity.CENTER, 0, 0);
                my_toast.show();
                mThis.onBackPressed();
            } else {
                if (mThis != null) {
                    mCallList = result;
                    mAdapter = new CallListAdapter(mCallList, LayoutInflater.from(mThis));
                    // mView is assigned after the task is started in onCreateView, so the result
                    // must arrive only after onCreateView returns.
                    ListView callListView = (ListView)mView.findViewById(R.id.call_list);
                    callListView.setAdapter(mAdapter);

                    callListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // row 0 holds the column labels, not a call
                            if (position == 0) {
                                return;
                            }
                            Call call = (Call)mAdapter.getItem(position - 2);

                            // A new dialog is created per tap; setCall must come before show
                            // because onCreateDialog reads the call.
                            CallDetailFragment detailDialog = new CallDetailFragment();
                            detailDialog.setCall(call);
                            detailDialog.show(getFragmentManager(), "tag");
                        }
                    });
                }
            }
        }
    };
}
