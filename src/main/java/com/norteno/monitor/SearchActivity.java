/*
 * Hosts a free-text search screen where typed text, a speech recognizer result or one of three
 * canned example queries all end in runSearch, which hands the query to a BackgroundLoader bound
 * to this activity. onCreate looks up views by resource name through idOf and wires them to
 * SearchClickListener and EditorActionListener instances, each given this activity and an integer
 * selector. The results list, its ListItemAdapter, the progress bar and the empty and header texts
 * are public fields, so code outside this class can update them. Voice input is a round trip:
 * onVoiceClicked starts the recognizer with request code 9999, and onActivityResult picks up the
 * top match.
 */
package com.norteno.monitor;

import app.ui.BackgroundLoader;
import app.ui.BaseActivity;
import app.ui.EditorActionListener;
import app.ui.ListItemAdapter;
import app.ui.SearchClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity {

    public EditText searchInput;
    public ProgressBar progressBar;
    public TextView emptyText, resultsHeader;
    public ListView resultsList;
    public ListItemAdapter adapter;
    public final ArrayList results = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Views are found by resource name at run time through idOf rather than through generated
        // id constants.
        searchInput = (EditText) findViewById(idOf("etSearch"));
        ImageButton btnVoice = (ImageButton) findViewById(idOf("btnVoice"));
        Button btnSearch = (Button) findViewById(idOf("btnSearch"));
        Button btnBack = (Button) findViewById(idOf("btnBack"));
        Button btnEx1 = (Button) findViewById(idOf("btnEx1"));
        Button btnEx2 = (Button) findViewById(idOf("btnEx2"));
        Button btnEx3 = (Button) findViewById(idOf("btnEx3"));

        progressBar = (ProgressBar) findViewById(idOf("progressBar"));
        emptyText = (TextView) findViewById(idOf("txtEmpty"));
        resultsHeader = (TextView) findViewById(idOf("txtResultsHeader"));
        resultsList = (ListView) findViewById(idOf("listResults"));

        adapter = new ListItemAdapter(this, 1);
        resultsList.setAdapter(adapter);

        // Each control gets its own listener instance carrying this activity and a distinct
        // selector, 0 to 5 for clicks and 1 for the keyboard action.
        btnBack.setOnClickListener(new SearchClickListener(this, 0));
        btnSearch.setOnClickListener(new SearchClickListener(this, 1));
        searchInput.setOnEditorActionListener(new EditorActionListener(this, 1));
        btnVoice.setOnClickListener(new SearchClickListener(this, 2));

        btnEx1.setOnClickListener(new SearchClickListener(this, 3));
        btnEx2.setOnClickListener(new SearchClickListener(this, 4));
        btnEx3.setOnClickListener(new SearchClickListener(this, 5));
    }

    public final int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    public void onBackClicked(View v) { finish(); }

    /**
     * Leading and trailing spaces are stripped, and an empty or all-blank query is ignored, so a
     * search never starts with no text.
     */
    public void onSearchClicked(View v) {
        String query = searchInput.getText().toString().trim();
        if (query.isEmpty()) return;
        runSearch(query);
    }

    /**
     * startActivityForResult throws when no installed app handles the recognize-speech action, and
     * the catch turns that into a short toast instead of a crash.
     */
    public void onVoiceClicked(View v) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "android.speech.LANGUAGE_MODEL_FREE_FORM");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say your search criteria...");
            startActivityForResult(intent, 9999);
        } catch (Exception e) {
            Toast.makeText(this, "Voice input not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The canned text goes into the box first so the user sees what was searched, then that same
     * text is searched; it is fixed and non-blank, so no trim or empty check is needed.
     */
    public void onExample1Clicked(View v) {
        searchInput.setText("tech stocks with strong momentum and high volume");
        runSearch(searchInput.getText().toString());
    }

    public void onExample2Clicked(View v) {
        searchInput.setText("high dividend stocks with low PE ratio");
        runSearch(searchInput.getText().toString());
    }

    public void onExample3Clicked(View v) {
        searchInput.setText("oversold stocks with RSI below 30 and positive earnings");
        runSearch(searchInput.getText().toString());
    }

    public final void runSearch(String query) {
        new BackgroundLoader(this).execute(new String[]{query});
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 9999 that carries data is handled, so a cancelled
        // recognizer is ignored. The first entry in EXTRA_RESULTS is the recognizer's best match,
        // which is both shown in the box and searched.
        if (requestCode == 9999 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && !matches.isEmpty()) {
                searchInput.setText(matches.get(0));
                runSearch(matches.get(0));
            }
        }
    }
}
