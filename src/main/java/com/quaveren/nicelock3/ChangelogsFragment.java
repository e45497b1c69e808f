/*
 * Fetches a changelog from a Firestore document and displays it as HTML. The document lives in the
 * "ModuleInfo" collection under an id built from a localized suffix string. The fetch is
 * asynchronous; its listener hides the progress bar and shows the text once a successful result
 * arrives.
 */
package com.quaveren.nicelock3;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class ChangelogsFragment extends Fragment {
    public MainActivity mainactivity;
    View view;
    String changelogText;
    TextView changelogTextView;
    ProgressBar loadingPB;

    public ChangelogsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.changefragment, container, false);

        changelogTextView = view.findViewById(R.id.changelog_textview);
        loadingPB = view.findViewById(R.id.progressbar_changelog);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The language suffix picks the localized document, so a suffix of "_de" would read the
        // document "changelog_de".
        String changelog_string = "changelog" + getString(R.string.notification_sub_langSuffix);
        DocumentReference docRef = db.collection("ModuleInfo").document(changelog_string);

        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // getString returns null when the document has no ChangeLog field, and the
                        // null check below then skips setting the text.
                        changelogText = document.getString("ChangeLog");
                        Log.d("FSTOREDOC", "DocumentSnapshot data: " + document.getData());
                    } else {
                        Log.d("FSTOREDOC", "No such document");
                    }
                    // These steps run on any successful fetch, including a missing document, in
                    // which case the text view shows whatever text it already had.
                    loadingPB.setVisibility(View.GONE);
                    if(changelogText != null){
                        changelogTextView.setText(Html.fromHtml(changelogText));
                    }
                    changelogTextView.setVisibility(View.VISIBLE);
                } else {
                    // On a failed fetch the result is only logged, so the progress bar stays
                    // visible and the text view stays as the layout left it.
                    Log.d("FSTOREDOC", "get failed with ", task.getException());
                }
            }
        });


        return view;
    }

}
