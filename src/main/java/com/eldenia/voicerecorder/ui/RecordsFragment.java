/*
 * Shows the saved recordings: view setup builds a RecordsAdapter tied to the records player
 * layout, keeps it in the static field, starts a LoadRecordingsTask and attaches the adapter to
 * the list.
 */
package com.eldenia.voicerecorder.ui;

import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v4.a.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eldenia.voicerecorder.R;
import com.eldenia.voicerecorder.utils.LoadRecordingsTask;

public class RecordsFragment extends i {
    /**
     * Replaced by a new adapter each time the view is set up.
     */
    public static RecordsAdapter recordsAdapter;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.records_fragment, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        j activity = k();
        RelativeLayout player = (RelativeLayout) activity.findViewById(R.id.records_player);
        recordsAdapter = new RecordsAdapter(activity, player);

        // The load starts before the adapter is attached to the list.
        new LoadRecordingsTask().execute();

        ListView listView = (ListView) activity.findViewById(R.id.records_list);
        listView.setAdapter(recordsAdapter);
    }
}
