/*
 * Builds one folder's screen from two sources: the real sub-folders on disk under loc, then each
 * line of the playlist file Home.list whose parent folder is loc. Both are appended in step to
 * names and links, so one list position indexes both, and a null link marks a folder. A click
 * routes on that null. A folder reopens Main one level deeper. A lesson goes through choose, which
 * starts Login, Download or DownloadPD with the link and the pen flag carried along.
 */
package com.valrotec.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Course browser. It lists the sub-folders of "loc" and the playlist's files in it. A folder opens
 * Main for it; a file offers Play, Download and Delete.
 */
public class Main extends Activity {

    /**
     * Not read here. LessonTest shows that Download refuses a new save with "Wait for downloads to
     * complete!" once this is 4.
     */
    static int count;
    private boolean pd;
    /**
     * Kept in step with names: null for a folder, otherwise the lesson's full URL.
     */
    private ArrayList<String> links = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String loc = getIntent().getStringExtra("loc");
        pd = getIntent().getExtras().getBoolean("pen");
        final ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when loc is not a readable folder, and then only lessons appear.
        // Folders are added first, so they sit at the top of the list.
        File[] folds = new File(loc).listFiles();
        if (folds != null)
            for (File f : folds)
                if (f.isDirectory()) {
                    names.add(f.getName());
                    links.add(null);
                }
        // a lesson's link is the list's scheme://host:port followed by its playlist line
        String[] server = getResources().getString(R.string.list).split("/");
        String root = getExternalFilesDir(null).getAbsolutePath();
        try {
            BufferedReader buf = new BufferedReader(new FileReader(Home.list));
            String line = buf.readLine();
            while (line != null) {
                // Playlist lines are paths under the app's external files folder, and only lessons
                // directly inside loc match. For loc .../Maths,
                // /playlist/Academy/Maths/Algebra.c12 is kept but
                // /playlist/Academy/Physics/Motion.c34 is not.
                if (new File(root + line).getParentFile().equals(new File(loc))) {
                    names.add(Home.getName(line));
                    links.add(server[0] + "//" + server[2] + line);
                }
                line = buf.readLine();
            }
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the same in names and links, because the adapter is backed by
                // names.
                if (links.get(position) == null)
                    startActivity(new Intent(Main.this, Main.class)
                            .putExtra("loc", loc + "/" + names.get(position)).putExtra("pen", pd));
                else
                    choose(links.get(position));
            }
        });
    }

    /**
     * Dialog items are 0 Play, 1 Download and 2 Delete, and the link is passed on unchanged.
     */
    public void choose(final String link) {
        new AlertDialog.Builder(this).setTitle(Home.getName(link))
                .setItems(new String[]{"Play", "Download", "Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete goes straight to the delete screen for the current mode. Play and
                        // Download pass through Login first.
                        Intent intent = new Intent(Main.this, which == 2 ? (pd ? DownloadPD.class : Download.class) : Login.class);
                        intent.putExtra("link", link);
                        intent.putExtra("pen", pd);
                        // Delete sends only del. Otherwise down tells Login whether to save (1) or
                        // play (0).
                        if (which == 2)
                            intent.putExtra("del", true);
                        else
                            intent.putExtra("down", which == 1);
                        startActivity(intent);
                    }
                }).show();
    }
}
