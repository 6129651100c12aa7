/*
 * Adapts a list of caller IDs to an ExpandableListView, with each caller ID as a group and its
 * contacts as the children. Group rows use the shared template box, whose two click actions are
 * forwarded with the group position to the expand and add listeners the owner registers. Child
 * rows have a delete button that asks for confirmation, then hands a BlueListContact to the delete
 * listener. Listeners are optional, and a click with none set does nothing. refill swaps the whole
 * backing list and notifies the view.
 */
package net.zenrevia.ripdialer.ui;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selrorix.riphub.helper.ViewsHelper;

import java.util.List;

import net.zenrevia.ripdialer.R;
import net.zenrevia.ripdialer.data.model.DialerCallerId;
import net.zenrevia.ripdialer.data.model.DialerContact;

public class BlueListAdapter extends BaseExpandableListAdapter {
    /**
     * Backing list, read directly from the reference the owner passes in and replaced by refill.
     */
    private List<DialerCallerId> mBlueList;
    private final LayoutInflater mInflater;
    private BluelistButtonClickedListener mAddClickedListener;
    private BluelistButtonClickedListener mExpandOnClickListener;
    private DeleteRequestListener<BlueListContact> mDeleteRequestListener;

    public BlueListAdapter(List<DialerCallerId> blueList, LayoutInflater inflater) {
        mBlueList = blueList;
        mInflater = inflater;
    }

    @Override
    public int getGroupCount() {
        return mBlueList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes every caller ID has a non-null contact list; an empty list gives a group with no
        // children.
        return mBlueList.get(groupPosition).getContacts().size();
    }

    @Override
    public DialerCallerId getGroup(int groupPosition) {
        return mBlueList.get(groupPosition);
    }

    @Override
    public DialerContact getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getContacts().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The caller ID's own id, so it stays with its group when refill changes the order, as
        // hasStableIds() promises.
        return getGroup(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just the child's position within its group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, final ViewGroup container) {
        // Recycled rows are reused and only a null view is inflated, so everything below must
        // rebind the row fully.
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_template_box_and_button, container, false);
        }

        final DialerCallerId callerId = getGroup(groupPosition);
        // The group title is the caller ID's name with an empty description. The first listener
        // forwards to the expand listener and the second to the add listener.
        ViewsHelper.setupTemplateBoxAndButton(view,
                callerId.getName(),
                "",
                mInflater.getContext().getResources().getDrawable(R.drawable.add_button),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mExpandOnClickListener != null) {
                            mExpandOnClickListener.onBluelistButtonClicked(groupPosition);
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mAddClickedListener != null) {
                            mAddClickedListener.onBluelistButtonClicked(groupPosition);
                        }
                    }
                });

        return view;
    }

    @Override
    public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View view, final ViewGroup container) {
        if (view == null) {
            view = mInflater.inflate(R.layout.expandable_child_item_contact, container, false);
        }

        TextView nameText = (TextView)view.findViewById(R.id.contact_name);
        final DialerContact contact = getChild(groupPos, childPos);
        nameText.setText(contact.getName());

        ImageButton delete = (ImageButton)view.findViewById(R.id.delete_button);
        // A new listener is created on each bind and captures this row's positions and contact, so
        // a recycled row never deletes the contact it showed before.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmDialog dialog = new ConfirmDialog(container.getContext());
                dialog.show(R.string.delete,
                        R.string.delete_confirmation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (mDeleteRequestListener != null) {
                                    // The contact itself is passed along with the positions it had
                                    // when the row was bound.
                                    mDeleteRequestListener.onDeleteRequest(new BlueListContact(groupPos, childPos, contact));
                                }
                            }
                        });
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; the only interaction on a child row is its delete button.
        return false;
    }

    public void setAddContactButtonClickedListener(BluelistButtonClickedListener listener) {
        mAddClickedListener = listener;
    }

    public void setExpandButtonClickedListener(BluelistButtonClickedListener listener) {
        mExpandOnClickListener = listener;
    }

    public void setDeleteRequestListener(DeleteRequestListener<BlueListContact> listener) {
        mDeleteRequestListener = listener;
    }

    /**
     * Replaces the list reference and notifies observers, so the list view rebuilds its rows from
     * the new list.
     */
    public void refill(List<DialerCallerId> blueList) {
        mBlueList = blueList;
        notifyDataSetChanged();
    }
}
