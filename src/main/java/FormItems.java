/*
 * Static int- and String-based wrappers create items on the inherited form and read or change
 * them, addressing each item by the index that form.append returned. Each wrapper casts the item
 * at that index to the expected type and catches any exception, returning -1, an empty string or
 * nothing instead. A bad index or a mismatched item type therefore never propagates. Create an
 * item first, then pass its returned index to the matching getter or setter.
 */
import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class FormItems extends AppState
{
	public static int appendChoice(int index, String text) { try { return ((ChoiceGroup) form.get(index)).append(text, null); } catch(Exception e) {} return -1; }
	public static int appendChoice(int index, String text, Image img) { try { return ((ChoiceGroup) form.get(index)).append(text, img); } catch(Exception e) {} return -1; }
	public static int getChoiceSelection(int index) { try { return ((ChoiceGroup) form.get(index)).getSelectedIndex(); } catch(Exception e) {} return -1; }
	/**
	 * Returns -1 when the choice is selected and 0 when it is not; a caught exception also yields
	 * -1.
	 */
	public static int isChoiceSelected(int index, int choice) { try { return ((ChoiceGroup) form.get(index)).isSelected(choice) ? -1 : 0; } catch(Exception e) {} return -1; }
	public static int createChoiceGroup(String label, int choicetype) { try { return form.append(new ChoiceGroup(label, choicetype)); } catch(Exception e) {} return -1; } // return index
	/**
	 * Any nonzero interactive value counts as true.
	 */
	public static int createGauge(String label, int interactive, int maxValue, int initialValue) { try { return form.append(new Gauge(label, (interactive == 0) ? false : true, maxValue, initialValue)); } catch(Exception e) {} return -1; }
	public static int createTextField(String label, String text, int maxSize, int constraints) { try { return form.append(new TextField(label, text, maxSize, constraints)); } catch(Exception e) {} return -1; }
	public static int getGaugeValue(int index) { try { return ((Gauge) form.get(index)).getValue(); } catch(Exception e) {} return -1; }
	public static void setGaugeValue(int index, int value) { try { ((Gauge) form.get(index)).setValue(value); } catch(Exception e) {} }
	/**
	 * Milliseconds are divided by 1000 and truncated, so 1500 ms gives 1.
	 */
	public static int getDateFieldTime(int index) { try { return (int) (((DateField) form.get(index)).getDate().getTime() / 1000); } catch(Exception e) {} return -1; } // return secs
	/**
	 * Widening secs to long before multiplying keeps values above 2147483 seconds from overflowing
	 * int arithmetic.
	 */
	public static void setDateFieldTime(int index, int secs) { try { ((DateField) form.get(index)).setDate(new Date(((long) secs) * 1000)); } catch(Exception e) {} }
	public static int createDateField(String label, int dateType) { try { return form.append(new DateField(label, dateType)); } catch(Exception e) {} return -1; }
	/**
	 * A null title is turned into an empty string, as are failures.
	 */
	public static String getFormTitle() { try { String s; s = ((Displayable) form).getTitle(); if(s == null) s = ""; return s; } catch(Exception e) {} return ""; }
	public static String getTextFieldString(int index) { try { return ((TextField) form.get(index)).getString(); } catch(Exception e) {} return ""; }
	public static void setTextFieldString(int index, String text) { try { ((TextField) form.get(index)).setString(text); } catch(Exception e) {} }
}
