/*
 * Turns rows of the lexicon layout into links. Each click opens a URL from the string resources
 * with an ACTION_VIEW intent, so the system picks the app that shows it. Listeners are set again
 * on every resume, replacing the ones set before. The cloud row gets a listener only when the UI
 * language is not Chinese.
 */
package com.ralriza.PrimeLab.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.ralriza.PrimeLab.R;

import java.util.Locale;

public class Lexicon extends SuperFragment{

    @Override
    protected void onFragResume() {
        LinearLayout rl = (LinearLayout)getActivity().findViewById(R.id.lex_homepage);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getActivity().getResources().getString(R.string.url_lexicon1);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        LinearLayout rl2 = (LinearLayout)getActivity().findViewById(R.id.lex_parameterinfo);
        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getActivity().getResources().getString(R.string.url_lexicon2);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        LinearLayout rl3 = (LinearLayout)getActivity().findViewById(R.id.lex_manual);
        rl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getActivity().getResources().getString(R.string.url_lexicon3);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // getISO3Language gives the three-letter ISO 639-2 code, so "zho" matches Chinese; in that
        // case the cloud row gets no click handler.
        Locale current = getResources().getConfiguration().locale;
        if (!current.getISO3Language().equals("zho")) {
            LinearLayout rl4 = (LinearLayout)getActivity().findViewById(R.id.lex_cloud);
            rl4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = getActivity().getResources().getString(R.string.url_cloud);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });
        }
    }

    @Override
    protected void onFragPause() {}

    @Override
    protected int getLayoutRes(){
        return R.layout.fragment_lexicon;
    }

    @Override
    public boolean recvMessage(Message m){ return false;}
}
