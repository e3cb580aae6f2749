/*
 * Shows a non-cancelable star-rating dialog and reports the result to its host activity. Tapping a
 * star records a count from 1 to 5 and redraws the five star images to match. The Rate button
 * sends that count to submitRating, which logs it, stores it with a timestamp in the default
 * shared preferences and calls one of the two RatingListener callbacks. The Later button only
 * stores a rating of 0. onAttach must find a RatingListener in the host context first, because
 * submitRating calls the listener without a null check.
 */
package de.brivavel.android.wolmanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.brivavel.android.wolmanager.App;
import de.brivavel.android.wolmanager.R;
import de.brivavel.android.wolmanager.util.AppSettings;
import de.brivavel.android.wolmanager.util.Logger;

public class RatingDialogFragment extends DialogFragment
        implements View.OnClickListener {

    public static final String TAG = RatingDialogFragment.class.getSimpleName();

    /**
     * onFiveStarRating is called only when five stars are submitted. onRatingDeclined is called
     * for every other press of Rate, including one with no star chosen. The Later button calls
     * neither.
     */
    public interface RatingListener {
        void onRatingDeclined();
        void onFiveStarRating();
    }

    /**
     * Assigned in onAttach from the host context, which must implement RatingListener.
     */
    private RatingListener listener;

    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;

    /**
     * Stays -1 until a star is tapped. submitRating treats any value of 0 or below as no stars
     * chosen.
     */
    int rating = -1;

    /**
     * With rating 3, the count is logged and saved, the thanks toast appears and onRatingDeclined
     * is called. With rating 5, the count is saved and onFiveStarRating runs, and the early return
     * skips onRatingDeclined. With rating -1 or 0, nothing is saved, and the pick_star toast is
     * followed by onRatingDeclined.
     */
    private void submitRating() {
        if (rating > 0) {
            Logger.logAnalyticsEventWithIntAttribute(TAG, "Rating", "Stars", rating);

            // Stores the star count and the current time in milliseconds. apply() writes in the
            // background without blocking the dialog.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
            editor.putInt(AppSettings.RATING_KEY, rating);
            editor.putLong(AppSettings.PLAY_STORE_RATING_KEY, System.currentTimeMillis());
            editor.apply();

            // The return keeps a five-star rating from also reaching onRatingDeclined below.
            if (rating == 5) {
                listener.onFiveStarRating();
                return;
            }
            else Toast.makeText(getActivity(), R.string.thanks, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.pick_star, Toast.LENGTH_SHORT).show();
        }

        listener.onRatingDeclined();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logUiEvent(TAG, "onResume()");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses and outside taps cannot close the dialog, so it ends only through its Rate
        // or Later button.
        getDialog().setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the AlertDialog hosts the view through setView.
        View dialogView = inflater.inflate(R.layout.fragment_rating, null, false);

        star1 = dialogView.findViewById(R.id.star_1);
        star2 = dialogView.findViewById(R.id.star_2);
        star3 = dialogView.findViewById(R.id.star_3);
        star4 = dialogView.findViewById(R.id.star_4);
        star5 = dialogView.findViewById(R.id.star_5);

        // All five stars share this fragment's onClick, which tells them apart by view id.
        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_rating);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.logAnalyticsEventWithAttribute(TAG, "Rating", "Button", "OK");
                submitRating();
            }
        });
        // Later resets the stored rating to 0 and does not notify the listener.
        builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.logAnalyticsEventWithAttribute(TAG, "Rating", "Button", "Later");

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
                editor.putInt(AppSettings.RATING_KEY, 0);
                editor.apply();
            }
        });

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        // Each star case sets rating to its number n, fills stars 1 to n and outlines the rest.
        // For example, star_3 fills stars 1 to 3 and outlines stars 4 and 5.
        switch (view.getId()) {
            case R.id.star_1:
                rating = 1;

                star1.setImageResource(R.drawable.ic_star_black_48dp);
                star2.setImageResource(R.drawable.ic_star_border_black_48dp);
                star3.setImageResource(R.drawable.ic_star_border_black_48dp);
                star4.setImageResource(R.drawable.ic_star_border_black_48dp);
                star5.setImageResource(R.drawable.ic_star_border_black_48dp);
                break;
            case R.id.star_2:
                rating = 2;

                star1.setImageResource(R.drawable.ic_star_black_48dp);
                star2.setImageResource(R.drawable.ic_star_black_48dp);
                star3.setImageResource(R.drawable.ic_star_border_black_48dp);
                star4.setImageResource(R.drawable.ic_star_border_black_48dp);
                star5.setImageResource(R.drawable.ic_star_border_black_48dp);
                break;
            case R.id.star_3:
                rating = 3;

                star1.setImageResource(R.drawable.ic_star_black_48dp);
                star2.setImageResource(R.drawable.ic_star_black_48dp);
                star3.setImageResource(R.drawable.ic_star_black_48dp);
                star4.setImageResource(R.drawable.ic_star_border_black_48dp);
                star5.setImageResource(R.drawable.ic_star_border_black_48dp);
                break;
            case R.id.star_4:
                rating = 4;

                star1.setImageResource(R.drawable.ic_star_black_48dp);
                star2.setImageResource(R.drawable.ic_star_black_48dp);
                star3.setImageResource(R.drawable.ic_star_black_48dp);
                star4.setImageResource(R.drawable.ic_star_black_48dp);
                star5.setImageResource(R.drawable.ic_star_border_black_48dp);
                break;
            case R.id.star_5:
                rating = 5;

                star1.setImageResource(R.drawable.ic_star_black_48dp);
                star2.setImageResource(R.drawable.ic_star_black_48dp);
                star3.setImageResource(R.drawable.ic_star_black_48dp);
                star4.setImageResource(R.drawable.ic_star_black_48dp);
                star5.setImageResource(R.drawable.ic_star_black_48dp);
                break;
            // Any other id resets rating to 0 and outlines all five stars, so pressing Rate
            // afterwards gives the pick_star toast.
            default:
                rating = 0;

                star1.setImageResource(R.drawable.ic_star_border_black_48dp);
                star2.setImageResource(R.drawable.ic_star_border_black_48dp);
                star3.setImageResource(R.drawable.ic_star_border_black_48dp);
                star4.setImageResource(R.drawable.ic_star_border_black_48dp);
                star5.setImageResource(R.drawable.ic_star_border_black_48dp);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement RatingListener makes attaching fail with a
        // RuntimeException.
        if (context instanceof RatingListener) {
            listener = (RatingListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

}
