package com.daldalin.dagcheckpoint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import java.util.List;

/** Liste a choix unique: la ligne touchee devient la ligne selectionnee. */
public class DetectionPointAdapter extends BaseAdapter {
    private final Context context;
    private final List<DetectionPointItem> items;
    private int selectedItem = -1;

    public DetectionPointAdapter(Context context, List<DetectionPointItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        for (int i = 0; i < items.size(); i++) items.get(i).setChecked(i == position);
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RadioButton radio = (RadioButton) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.detection_point_item, parent, false));
        radio.setText(items.get(position).getName());
        radio.setChecked(items.get(position).isChecked());
        radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedItem(position);
                notifyDataSetChanged();
            }
        });
        return radio;
    }
}
