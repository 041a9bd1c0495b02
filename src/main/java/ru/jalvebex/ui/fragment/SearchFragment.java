/*
 * Search bar hosted inside a parent fragment that sends each text change to the parent as a query.
 * The query goes to the parent's onActivityResult with codes 0 and an Intent carrying
 * ACTION_SEARCH and EXTRA_SEARCH_QUERY, so the parent has to check the action. The hint string
 * resource comes in through the newInstance arguments, and the create-station button delegates to
 * a PlayFragment parent.
 */
package ru.jalvebex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import ru.jalvebex.R;
import ru.jalvebex.util.Android;
import ru.jalvebex.util.Fonts;
import ru.jalvebex.util.SimpleTextWatcher;

public class SearchFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    public static final String TAG = SearchFragment.class.getName();

    private static final String KEY_HINT = "HINT";

    public static final String EXTRA_SEARCH_QUERY = "search_query";

    public static final String ACTION_SEARCH = "ru.jalvebex.action.search";

    private EditText mSearchView;
    /**
     * Focus holder; giving it focus takes focus away from the search field.
     */
    private View mFocus;

    /**
     * Create through this method, since onViewCreated reads the hint from these arguments.
     */
    public static SearchFragment newInstance(@StringRes int hint) {
        Bundle args = new Bundle();
        args.putInt(KEY_HINT, hint);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radio_fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mFocus = view.findViewById(R.id.focus);
        // Focus starts on the holder, so the search field is not focused when the view appears.
        mFocus.requestFocus();

        mSearchView = view.findViewById(R.id.search_view);
        mSearchView.addTextChangedListener(mTextWatcher);
        mSearchView.setTypeface(Fonts.regular(getContext()));
        mSearchView.setHint(getArguments().getInt(KEY_HINT));
        // Any editor action only clears focus and hides the keyboard, returning true to consume
        // it; the text watcher has already sent the query.
        mSearchView.setOnEditorActionListener((v, actionId, event) -> {
            clearFocus();
            return true;
        });

        view.findViewById(R.id.create_station).setOnClickListener(v -> {
            Fragment parentFragment = getParentFragment();
            // The click does nothing unless the parent is a PlayFragment.
            if (parentFragment instanceof PlayFragment) {
                ((PlayFragment) parentFragment).createStation();
            }
        });
    }

    private void clearFocus() {
        mFocus.requestFocus();
        Android.hideKeyboard(mSearchView);
    }

    private void search() {
        final String query = mSearchView.getText().toString();
        search(query);
    }

    private void search(String query) {
        Fragment fragment = getParentFragment();
        // Without a parent fragment the query is dropped.
        if (fragment != null) {
            Intent data = new Intent(ACTION_SEARCH).putExtra(EXTRA_SEARCH_QUERY, query);
            fragment.onActivityResult(0, 0, data);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reruns the search with the field's current text.
        search();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
        Android.hideKeyboard(getActivity());
    }

    /**
     * Runs after every edit, including deleting all text, so empty queries are sent too.
     */
    private final TextWatcher mTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            search(editable.toString());
        }
    };
}
