/*
 * Holds paired arrays of level values and their frequencies, sharing them by reference. clone()
 * gives an independent copy of both arrays, remove() drops them, and isActiveLevel() flags each
 * level whose frequency is positive.
 */
package TAD;

public class MarkTable implements java.lang.Cloneable{
	boolean debug = false;
	private double value[];
	private double frequency[];
	private int numberOfValues;

	MarkTable(){}
	
	MarkTable(double _values[], double _frequency []){
		value = _values;
		frequency = _frequency;
		// numberOfValues comes from value, while getLength() reads frequency.length, so both
		// arrays are expected to be the same length.
		numberOfValues = value.length;
	}
	
	public void remove (){
		value = null;
		frequency = null;
	}		
	
	public MarkTable clone() {
		MarkTable clonedTable = new MarkTable();
		try {
			clonedTable.value           = (double[]) value.clone();
			clonedTable.numberOfValues  = numberOfValues;
			clonedTable.frequency       = (double[]) frequency.clone();
		}
		catch(Exception e){
			System.out.println(e);
		}
		return clonedTable;
	}

	public double [] getFrequency(){
		return frequency;
	}
	
	/**
	 * For example, frequencies {0, 2.5, -1} give {false, true, false}.
	 */
	public boolean[] isActiveLevel(){
		boolean [] isActive = new boolean [frequency.length];
		for(int i = 0; i < frequency.length; i++){
			isActive[i] = frequency[i] > 0 ;
		}
		return isActive;
	}
	
	public double getFrequency(int l){
		return frequency[l];
	}
	
	public int getLength(){
		return frequency.length;
	}
	
	public double [] getValue(){
		return value;
	}

	public double getMinValue(){
		return Utility.min(value);
	}
	public double getMaxValue(){
		return Utility.max(value);
	}

	
	public double getValue(int l){
		return value[l];
	}
}
