package Sav.Processor;

import java.util.Vector;

/* A list with a cursor; as a record of the base it is a property list:
   attribute, value, attribute, value, ... */
public class PList extends Vector {

  int cursor;

  public Object getFirst() {
    // Starts one before the list so that getNext returns element 0.
    cursor = -1;
    return getNext();
  }

  public Object getNext() {
    return ++cursor < size() ? elementAt(cursor) : null;
  }

}
