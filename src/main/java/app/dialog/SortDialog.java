/*
 * Bottom-sheet picker for a sort field and direction. newInstance packs a list type code and the
 * current sort into the fragment arguments. onCreateView reads them back, hides the field buttons
 * that don't apply to that type, and pre-checks the current choice. When Apply is pressed, onClick
 * maps the checked buttons back to enum values, passes them to the parent fragment through
 * OnSortSelectedListener, and closes the sheet. Because onClick casts getParentFragment to that
 * interface, the sheet must be added by a fragment that implements it.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cyraren.tagger.music.tag.editor.R;
import music.library.SortField;
import music.library.SortOrder;

public class SortDialog extends BottomSheetDialogFragment
        implements View.OnClickListener {


    /**
     * Implemented by the fragment that opens this sheet; it is called once per Apply press with
     * the chosen field and direction.
     */
    public interface OnSortSelectedListener {
        void onSortSelected(SortField sortBy, SortOrder sortOrder);
    }

    /**
     * Kept as fields because onClick reads their checked ids after onCreateView has set them up.
     */
    public RadioGroup sortByGroup;
    public RadioGroup sortOrderGroup;

    /**
     * Selects which field buttons are visible: 1, 2 and 3 each pick a set, and any other value
     * leaves every button as the layout defines it.
     */
    public int type;

    /**
     * Values go into the arguments Bundle rather than fields so that they survive when the system
     * recreates the fragment; the two enums are stored as Serializable and cast back in
     * onCreateView.
     */
    public static SortDialog newInstance(int type, SortField sortBy, SortOrder sortOrder) {
        SortDialog dialog = new SortDialog();

        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putSerializable("sort_by", sortBy);
        args.putSerializable("sort_order", sortOrder);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sort_order_bottom_sheet, container,false);

        sortByGroup =  view.findViewById(R.id.sort_by_radio_group);
        sortOrderGroup = view.findViewById(R.id.sort_order_radio_group);



        // The three keys and their types must match those written in newInstance, or the casts and
        // the switches below fail.
        Bundle args = getArguments();
        type = args.getInt("type");
        SortField sortBy = (SortField) args.getSerializable("sort_by");
        SortOrder sortOrder = (SortOrder) args.getSerializable("sort_order");


        MaterialRadioButton titleButton = sortByGroup.findViewById(R.id.sort_by_title);
        MaterialRadioButton artistButton = sortByGroup.findViewById(R.id.sort_by_artist);
        MaterialRadioButton albumButton = sortByGroup.findViewById(R.id.sort_by_album);
        MaterialRadioButton dateAddedButton = sortByGroup.findViewById(R.id.sort_by_date_added);
        MaterialRadioButton numberOfSongsButton = sortByGroup.findViewById(R.id.sort_by_number_of_songs);
        MaterialRadioButton numberOfAlbumsButton = sortByGroup.findViewById(R.id.sort_by_number_of_albums);

        // Only the sort options that apply to the listed type are shown
        switch (type) {
            case 1:
                titleButton.setVisibility(View.VISIBLE);
                artistButton.setVisibility(View.VISIBLE);
                albumButton.setVisibility(View.VISIBLE);
                dateAddedButton.setVisibility(View.VISIBLE);
                numberOfSongsButton.setVisibility(View.GONE);
                numberOfAlbumsButton.setVisibility(View.GONE);
                break;
            case 2:
                titleButton.setVisibility(View.GONE);
                artistButton.setVisibility(View.VISIBLE);
                albumButton.setVisibility(View.VISIBLE);
                dateAddedButton.setVisibility(View.GONE);
                numberOfSongsButton.setVisibility(View.VISIBLE);
                numberOfAlbumsButton.setVisibility(View.GONE);
                break;
            case 3:
                titleButton.setVisibility(View.GONE);
                artistButton.setVisibility(View.VISIBLE);
                albumButton.setVisibility(View.GONE);
                dateAddedButton.setVisibility(View.GONE);
                numberOfSongsButton.setVisibility(View.VISIBLE);
                numberOfAlbumsButton.setVisibility(View.VISIBLE);
                break;
            // Unknown type codes change nothing, so all six field buttons keep their layout
            // visibility.
            default:
                break;
        }

        // Pre-selects the sort already in use, so pressing Apply without touching anything returns
        // the same sort; switching on a null sortBy throws NullPointerException.
        switch (sortBy) {
            case TITLE:
                sortByGroup.check(R.id.sort_by_title);
                break;
            case ARTIST:
                sortByGroup.check(R.id.sort_by_artist);
                break;
            case ALBUM:
                sortByGroup.check(R.id.sort_by_album);
                break;
            case DATE_ADDED:
                sortByGroup.check(R.id.sort_by_date_added);
                break;
            case NUMBER_OF_SONGS:
                sortByGroup.check(R.id.sort_by_number_of_songs);
                break;
            case NUMBER_OF_ALBUMS:
                sortByGroup.check(R.id.sort_by_number_of_albums);
                break;
            default:
                break;
        }

        // Same pre-selection for the direction group; a null sortOrder throws here as well.
        switch (sortOrder) {
            case ASCENDING:
                sortOrderGroup.check(R.id.sort_order_ascending);
                break;
            case DESCENDING:
                sortOrderGroup.check(R.id.sort_order_descending);
                break;
            default:
                break;
        }


        // Set onClick listener for the Apply button
        MaterialButton applyButton = view.findViewById(R.id.apply_button);
        // The dialog itself is the listener, so onClick handles only this button.
        applyButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Defaults used when a group has no checked button: getCheckedRadioButtonId then returns
        // -1, matches no case, and the result is title, ascending.
        SortField sortBy = SortField.TITLE;
        SortOrder sortOrder = SortOrder.ASCENDING;

        // Inverse of the pre-selection mapping in onCreateView: each radio id goes back to its
        // SortField.
        switch (sortByGroup.getCheckedRadioButtonId()) {
            case R.id.sort_by_title:
                sortBy = SortField.TITLE;
                break;
            case R.id.sort_by_artist:
                sortBy = SortField.ARTIST;
                break;
            case R.id.sort_by_album:
                sortBy = SortField.ALBUM;
                break;
            case R.id.sort_by_date_added:
                sortBy = SortField.DATE_ADDED;
                break;
            case R.id.sort_by_number_of_songs:
                sortBy = SortField.NUMBER_OF_SONGS;
                break;
            case R.id.sort_by_number_of_albums:
                sortBy = SortField.NUMBER_OF_ALBUMS;
                break;
            default:
                break;
        }

        switch (sortOrderGroup.getCheckedRadioButtonId()) {
            case R.id.sort_order_ascending:
                sortOrder = SortOrder.ASCENDING;
                break;
            case R.id.sort_order_descending:
                sortOrder = SortOrder.DESCENDING;
                break;
            default:
                break;
        }

        // The parent fragment receives the chosen sort settings
        SortDialog.OnSortSelectedListener listener =
                (SortDialog.OnSortSelectedListener) getParentFragment();
        // The callback runs before dismiss, so the parent receives the new sort while the sheet is
        // still attached.
        listener.onSortSelected(sortBy, sortOrder);

        dismiss();
    }
}
