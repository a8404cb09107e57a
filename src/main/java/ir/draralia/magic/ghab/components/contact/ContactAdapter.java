package ir.draralia.magic.ghab.components.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

/**
 * InvateFirend's contact rows: photo, name, number and a check box bound to isSelected. The list is
 * InvateFirend's own (its search rewrites it in place), so it is kept by reference.
 */
public class ContactAdapter extends BaseAdapter {
    private Context context;
    public ArrayList<contact_filde> contactModelArrayList;

    public ContactAdapter(Context context, ArrayList<contact_filde> contactModelArrayList) {
        this.context = context;
        this.contactModelArrayList = contactModelArrayList;
    }

    @Override
    public int getCount() {
        return contactModelArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactModelArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false);
        final contact_filde contact = contactModelArrayList.get(position);
        ImageView image = convertView.findViewById(R.id.image);
        if (contact.Image != null)
            image.setImageBitmap(contact.Image);
        else
            image.setImageResource(R.drawable.ic_avatar);
        ((TextView) convertView.findViewById(R.id.name)).setText(contact.name);
        ((TextView) convertView.findViewById(R.id.number)).setText(contact.number);
        CheckBox checkbox = convertView.findViewById(R.id.checkbox);
        // The old listener goes first, so setting a recycled row's state writes to no contact.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(contact.isSelected);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                contact.isSelected = isChecked;
            }
        });
        return convertView;
    }
}
