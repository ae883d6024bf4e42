// Stand-in for the support library's Fragment under the one-letter name a shrunken build gave it.
// It rests on the platform's PreferenceFragment, so that the settings page can hold platform
// preferences; pages that add none use it as a plain fragment.
package android.support.v4.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class i extends PreferenceFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /**
     * Unlike the support Fragment, whose default view is null, this gives PreferenceFragment's
     * list layout.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        a(view, savedInstanceState);
    }

    public void a(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        s();
    }

    public void s() {
    }

    @Override
    public void onPause() {
        super.onPause();
        t();
    }

    public void t() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        d(isVisibleToUser);
    }

    public void d(boolean isVisibleToUser) {
    }

    public j k() {
        return (j) getActivity();
    }

    public Context j() {
        return getContext();
    }

    public String a(int resId) {
        return getString(resId);
    }

    public void a(Intent intent) {
        startActivity(intent);
    }

    public n m() {
        return new n(getFragmentManager());
    }
}
