package com.belrador.manage;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrador.manage.clases.ActivityClass;
import com.belrador.manage.races.ActivityRace;
import com.spellsdd5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expandable list of manageClases / manageRaces: each group is a top-level class or race (its
 * display text, e.g. "Wizard (2)") and its children are the names of its subclasses or subraces.
 * The edit button of a group opens the editor (ActivityClass or ActivityRace) for that entry.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    public static final String TYPE_CLASS = "class";
    public static final String TYPE_RACE = "race";

    private final Context _context;
    private final List<String> _listDataHeader; // textos de cabecera
    private final HashMap<String, List<String>> _listDataChild; // cabecera -> hijos
    private final ArrayList<String> _listIds; // id (como String) de cada cabecera, mismo indice
    private final String tipo; // "class" o "race"

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData,
                                 ArrayList<String> ids, String tipo) {
        this._context = context;
        this._listDataHeader = listDataHeader != null ? listDataHeader : new ArrayList<String>();
        this._listDataChild = listChildData != null ? listChildData : new HashMap<String, List<String>>();
        this._listIds = ids != null ? ids : new ArrayList<String>();
        this.tipo = tipo;
    }

    private List<String> getChildren(int groupPosition) {
        List<String> hijos = _listDataChild.get(_listDataHeader.get(groupPosition));
        return hijos != null ? hijos : new ArrayList<String>();
    }

    @Override
    public int getGroupCount() {
        return _listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildren(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getChildren(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            convertView = inflater.inflate(R.layout.expandable_list_group, parent, false);
        }

        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText((String) getGroup(groupPosition));

        ImageButton btnEdit = (ImageButton) convertView.findViewById(R.id.btnEditListHeader);
        // El boton no es focusable, asi el click en la fila sigue expandiendo el grupo
        btnEdit.setFocusable(false);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AbrirEditor(groupPosition);
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            convertView = inflater.inflate(R.layout.expandable_list_item, parent, false);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText((String) getChild(groupPosition, childPosition));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    // Abre el editor de la clase / raza de la cabecera, en modo edicion
    private void AbrirEditor(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= _listIds.size())
            return;

        int codigo;
        try {
            codigo = Integer.parseInt(_listIds.get(groupPosition));
        } catch (NumberFormatException e) {
            return;
        }

        Intent intent;
        if (TYPE_RACE.equals(tipo)) {
            intent = new Intent(_context, ActivityRace.class);
            intent.putExtra("MODO", "EDIT");
            intent.putExtra("CODIGO_RACE", codigo);
        } else if (TYPE_CLASS.equals(tipo)) {
            intent = new Intent(_context, ActivityClass.class);
            intent.putExtra("MODO", "EDIT");
            intent.putExtra("CODIGO_CLASE", codigo);
        } else {
            return;
        }
        // Igual que el "NEW" de manageClases/manageRaces: sin resultado, la lista se recarga en onResume
        _context.startActivity(intent);
    }
}
