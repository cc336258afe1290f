/*
 * Holds the three views of one contact row, stored as the row's tag.
 */
package com.lenovo.leos.cloud.sync.combine.model;

import android.widget.CheckBox;
import android.widget.TextView;

class Holder {
    TextView name;
    TextView phoneNumber;
    CheckBox checkBox;
}
