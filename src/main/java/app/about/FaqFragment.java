/*
 * Help screen that lists question and answer pairs from a string array resource in a RecyclerView;
 * tapping a question shows its answer and closes any other. onCreateView makes the layout's
 * toolbar the action bar with an up arrow, loads the pairs through loadFaqItems and attaches a
 * FaqAdapter. The adapter and ExpandClickListener share selectedPosition and expandedPosition so
 * that at most one row is open.
 */
package app.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyraren.tagger.music.tag.editor.R;

import java.util.ArrayList;
import java.util.List;

public class FaqFragment extends Fragment {

    public RecyclerView faqRecycler;
    public List<FaqItem> faqItems;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstance
    ) {
        View view = inflater.inflate(R.layout.faq_fragment, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
        }
        toolbar.setTitle(R.string.nav_backdrop_help);

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // faqItems must be filled before the adapter is attached, because getItemCount() and onBindViewHolder() read it.
        faqItems = loadFaqItems();

        faqRecycler = view.findViewById(R.id.recycler_view);
        faqRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        faqRecycler.setAdapter(new FaqAdapter());
        faqItems = loadFaqItems();
        return view;
    }

    /**
     * Steps through the array two entries at a time and makes one FaqItem per pair: a six-entry
     * array gives i = 0, 2, 4 and three items. An odd-length array makes array[i + 1] throw on its
     * last step.
     */
    public final List<FaqItem> loadFaqItems() {
        List<FaqItem> items = new ArrayList<>();
        // The array holds question and answer pairs one after the other.
        String[] array = getResources().getStringArray(R.array.faq_items);
        for (int i = 0; i < array.length; i+=2) {
            FaqItem item = new FaqItem();
            item.question = array[i];
            item.answer = array[i + 1];
            items.add(item);
        }
        return items;
    }

    /**
     * Holds one question and its answer; because it is an inner class, each instance keeps a
     * reference to its FaqFragment.
     */
    public class FaqItem {
        public String question;
        public String answer;
    }

    public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

        /**
         * Row that should be drawn open, or -1 for none; ExpandClickListener writes it before
         * rebinding.
         */
        public int selectedPosition = -1;
        /**
         * Last row bound as open. It is only set, never cleared, so after that row closes it still
         * names it, and a later click just rebinds that row collapsed.
         */
        public int expandedPosition = -1;

        @Override
        public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fag_list_item, parent, false);
            return new FaqViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FaqViewHolder holder, final int position) {
            final FaqItem item = faqItems.get(position);
            holder.titleView.setText(item.question);
            holder.messageView.setText(item.answer);
            // Only the row matching selectedPosition shows its answer and gets the activated
            // state.
            final boolean isSelected = position == selectedPosition;
            holder.expandableView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            holder.itemView.setActivated(isSelected);
            if (isSelected) {
                expandedPosition = position;
            }
            // A new listener is made on each bind, so it captures whether this row was open when
            // drawn; that value decides whether a click closes the row or opens it.
            holder.itemView.setOnClickListener(
                new ExpandClickListener(this, isSelected, position)
            );
        }

        @Override
        public int getItemCount() {
            return faqItems.size();
        }

        public class FaqViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public TextView messageView;
            public View expandableView;

            public FaqViewHolder(View itemView) {
                super(itemView);
                expandableView = itemView.findViewById(R.id.expandable_view);
                titleView = itemView.findViewById(R.id.title);
                messageView = itemView.findViewById(R.id.message);
            }
        }
    }
}
