// Stand-in for FilePicker's SortingTypes (library not served).
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    NAME
}
