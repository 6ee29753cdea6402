/*
 * Shows a full-screen dialog listing condition items, each with a title, a collapsible HTML
 * description and a switch, and records acceptance only once every switch is on. The switch
 * listeners fill a list of checked ids that the send button reads to decide whether to store each
 * id through SharedPreferenceHelper and run the caller's callback. The nested model classes supply
 * the items and turn missing ids, titles or descriptions into empty strings.
 */
package nl.melbetor.helper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nl.melbetor.R;
import nl.alverex.model.DefaultData;
import nl.alverex.wemalibrary.ExtensionsKt;

public class AvgHelper {

    /**
     * The dialog is built on the global context from ExtensionsKt, and onAccepted runs only after
     * the user has switched on every listed condition.
     */
    public static void showAvgDialog(List<AvgModel.Data.Avg> avgList, Runnable onAccepted) {
        Dialog dialog = new Dialog(ExtensionsKt.getGlobalContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
        View view = View.inflate(ExtensionsKt.getGlobalContext(), R.layout.avg_dialog, null);
        LinearLayout layout = view.findViewById(R.id.condition_list);
        // Shared by every row's switch listener and the send button; it holds the ids of the
        // conditions whose switches are currently on.
        List<String> checkedConditionList = new ArrayList<>();
        for (AvgModel.Data.Avg avg : avgList) {
            View conditionView = View.inflate(ExtensionsKt.getGlobalContext(), R.layout.avg_list_item, null);
            conditionView.<TextView>findViewById(R.id.condition_title).setText(avg.getTitle());
            conditionView.<TextView>findViewById(R.id.condition_description).setText(Html.fromHtml(avg.getCondition()));
            conditionView.findViewById(R.id.collapse_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the collapse view flips the description between VISIBLE and GONE.
                    if (conditionView.findViewById(R.id.condition_description).getVisibility() == View.VISIBLE) {
                        conditionView.findViewById(R.id.condition_description).setVisibility(View.GONE);
                    } else {
                        conditionView.findViewById(R.id.condition_description).setVisibility(View.VISIBLE);
                    }
                }
            });
            conditionView.<Switch>findViewById(R.id.condition_switch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedConditionList.add(avg.getId());
                    } else if (checkedConditionList.contains(avg.getId())) {
                        checkedConditionList.remove(avg.getId());
                    }
                }
            });
            layout.addView(conditionView);
        }

        view.findViewById(R.id.send_condition_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is judged by count alone: with three conditions, all three switches
                // must be on. With an empty avgList, 0 equals 0, so the first tap accepts at once
                // without storing anything.
                if (checkedConditionList.size() == avgList.size()) {
                    for (String id : checkedConditionList) {
                        SharedPreferenceHelper.INSTANCE.checkConditions(id);
                    }
                    // The ids are stored before the callback runs, and the dialog closes last.
                    onAccepted.run();
                    dialog.dismiss();
                } else {
                    Toast.makeText(ExtensionsKt.getGlobalContext(), "Ga akkoord met alle condities", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    public class AvgModel {
        Data data;

        public Data getData() {
            return data;
        }

        public class Data {

            List<Avg> items;

            public List<Avg> getDataItems() {
                // A missing list yields a fresh empty list rather than null; that list is not kept
                // on the object.
                return items == null ? new ArrayList<AvgHelper.AvgModel.Data.Avg>() : items;
            }

            public class Avg {
                DefaultData title;
                DefaultData description;
                String _id;

                public String getId(){
                    // A missing id becomes "".
                    return _id == null ? "" : _id;
                }

                public String getTitle(){
                    String result = "";
                    try {
                        // Any exception, including one from a null title, is swallowed and leaves
                        // the result as "".
                        result = title.getData(String.class) != null ? title.getData(String.class) : "";
                    } catch (Exception e){}
                    return result;
                }

                public String getCondition(){
                    String result = "";
                    try{
                        result = description.getData(String.class) != null ? description.getData(String.class) : "";
                    } catch (Exception e){}
                    return result;
                }
            }
        }
    }
}
