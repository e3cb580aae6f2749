package de.brivavel.android.wolmanager.ui.group;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.ui.BaseListFragment;
import de.brivavel.android.wolmanager.util.Logger;
import de.brivavel.android.wolmanager.tasks.DeleteTask;
import de.brivavel.android.wolmanager.tasks.GroupLoader;
import de.brivavel.android.wolmanager.wake.GroupWrapper;

import java.util.List;

/**
 * A fragment to show the list of {@link GroupWrapper}s.
 */
public class GroupListFragment
    extends BaseListFragment
    implements LoaderManager.LoaderCallbacks<List<GroupWrapper>>,
    GroupAdapter.OnGroupLongClickListener,
    DeleteTask.DeleteCallback {
    /** The tag of the class to use for logging. */
    public static final String TAG = GroupListFragment.class.getSimpleName();
    /** The listener of this fragment, see {@link OnGroupListFragmentInteractionListener}. */
    private OnGroupListFragmentInteractionListener listener;

    /**
     * Show the delete confirmation dialog.
     *
     * @param group    The group to delete
     * @param position The position of the {@link GroupWrapper} in the list of displayed items
     */
    private void confirmDelete(final GroupWrapper group, final int position) {
        // Deletion starts only after the user confirms. Cancel or dismissing the dialog leaves the
        // group untouched.
        new AlertDialog.Builder(getContext())
            .setIcon(R.drawable.ic_warning_black_24dp)
            .setTitle(R.string.title_delete)
            .setMessage(String.format(getString(R.string.msg_format_delete), group.getName()))
            .setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is handed to the task so it comes back in onDeleteFinished.
                        new DeleteTask(
                            GroupListFragment.this,
                            group.getGroup(),
                            position
                        ).execute();
                    }
                }
            )
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true)
            .show();
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @param columnCount the number of columns
     * @return A new instance of fragment GroupListFragment.
     */
    public static GroupListFragment newInstance(int columnCount) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        // columnCount of 1 or less gives a single-column list; larger values give a grid with that
        // many columns.
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Releases the listener when the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // After this, listener is null until onAttach assigns it again.
        listener = null;
    }

    /**
     * Handles the attach of this fragment to the {@link OnGroupListFragmentInteractionListener}.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
        // Depends on listener having been set by onAttach. attachFragment is called both there
        // and here.
        listener.attachFragment(this);
    }

    /**
     * Returns the adapter of the {@link #recyclerView}.
     *
     * @return The adapter of the {@link #recyclerView}
     */
    public GroupAdapter getAdapter() {
        return (GroupAdapter) recyclerView.getAdapter();
    }

    /**
     * Invalidates the currently displayed items and reloads them from the database.
     */
    public void loadGroups() {
        // The loader id comes from the class's simple name, so renaming the class changes it.
        // onDeleteFinished uses the same id so that a reload after deletion targets the same
        // loader.
        getActivity().getSupportLoaderManager().initLoader(TAG.hashCode(), null, this).forceLoad();
    }

    /**
     * Creates the list view of this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logUiEvent(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // Only applied when the inflated root is a RecyclerView; otherwise recyclerView is not
            // set here.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
        }
        loadGroups();
        return view;
    }

    /**
     * Handles the attach of this fragment to the activity holding this fragment. This fragment is only active
     * when attached to an {@link OnGroupListFragmentInteractionListener}.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interaction listener. Any other context fails immediately
        // with a RuntimeException.
        if (context instanceof OnGroupListFragmentInteractionListener) {
            listener = (OnGroupListFragmentInteractionListener) context;
            listener.attachFragment(this);
        } else {
            throw new RuntimeException(context.toString() + " must implement OnGroupListFragmentInteractionListener");
        }
    }

    /**
     * Returns the {@link Loader} which will load the groups.
     */
    @Override
    public Loader<List<GroupWrapper>> onCreateLoader(int id, Bundle args) {
        return new GroupLoader(getContext());
    }

    /**
     * Handles the loading finished of the {@link GroupLoader}.
     */
    @Override
    public void onLoadFinished(Loader<List<GroupWrapper>> loader, List<GroupWrapper> data) {
        // A null result is ignored, so the previously shown adapter stays in place.
        if (data != null) {
            Logger.logAnalyticsEventWithIntAttribute(
                TAG,
                "Groups Loaded",
                "Number",
                data.size()
            );
            // A new adapter is set on every load instead of updating the old one.
            recyclerView.setAdapter(new GroupAdapter(data, this));
            // An empty list is still shown, and the listener, unless the fragment was detached
            // and it is cleared, is also told there are no groups.
            if (data.isEmpty() && listener != null) {
                listener.onGroupsEmpty();
            }
        }
    }

    /**
     * Handles the loading reset of the {@link GroupLoader}.
     */
    @Override
    public void onLoaderReset(Loader<List<GroupWrapper>> loader) {
        // Guarded because the reset can come after listener has been cleared.
        if (listener != null) {
            listener.onGroupsEmpty();
        }
    }

    /**
     * Handles the completion of the {@link DeleteTask}. When the delete operation is finished, it reloads the
     * groups and displays a toast message using the given name.
     *
     * @param position The position of the deleted {@link GroupWrapper}
     * @param name     The {@link de.brivavel.android.wolmanager.model.orm.OrmGroup}'s name that is deleted
     * @see #onItemLongClick(GroupWrapper, int)
     */
    @Override
    public void onDeleteFinished(int position, String name) {
        getActivity().getSupportLoaderManager().initLoader(TAG.hashCode(), null, this).forceLoad();
        Toast.makeText(
            getContext(),
            String.format(getResources().getString(R.string.format_deleted), name),
            Toast.LENGTH_SHORT
        )
            .show();
    }

    /**
     * Handles edit and delete labels in the context menu.
     *
     * @param group    The selected {@link GroupWrapper} to edit or delete
     * @param position The position of the {@link GroupWrapper} being displayed
     */
    @Override
    public void onItemLongClick(final GroupWrapper group, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.drawable.ic_settings_black_24dp)
            .setTitle(R.string.context_title)
            .setItems(
                R.array.context_options,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The indices follow the item order in R.array.context_options: 0 is edit
                        // and 1 is delete. Reordering that array changes which action runs.
                        switch (which) {
                            case 0: {
                                Logger.logAnalyticsEventWithAttribute(TAG, "Group Item Dialog", "Selection", "Edit");
                                Intent editGroupIntent = new Intent(getActivity(), AddGroupActivity.class);
                                // The "item" key is the one AddGroupActivity checks to enter edit
                                // mode.
                                editGroupIntent.putExtra(
                                    "item", group
                                );
                                // The request code must match AddGroupActivity.REQUEST_CODE_GROUP
                                // so the result can be recognised.
                                getActivity().startActivityForResult(editGroupIntent, AddGroupActivity.REQUEST_CODE_GROUP);
                            }
                            break;
                            case 1: {
                                Logger.logAnalyticsEventWithAttribute(TAG, "Group Item Dialog", "Selection", "Delete");
                                confirmDelete(group, position);
                            }
                            break;
                            default:
                        }
                    }
                }
            ).setNegativeButton(
            R.string.cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.logAnalyticsEventWithAttribute(TAG, "Group Item Dialog", "Selection", "Cancel");
                }
            }
        );
        builder.show();
    }

    /**
     * An interface which is intended to be attached to {@link GroupListFragment} for the handling of list interaction
     * events.
     */
    public interface OnGroupListFragmentInteractionListener {

        /**
         * Attaches the given {@link GroupListFragment}.
         *
         * @param listFragment The attached {@link GroupListFragment}
         */
        void attachFragment(GroupListFragment listFragment);

        /**
         * Handles the state, where the list of {@link GroupWrapper} is empty.
         */
        void onGroupsEmpty();
    }
}
