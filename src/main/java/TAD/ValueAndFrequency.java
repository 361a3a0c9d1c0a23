package TAD;

public class ValueAndFrequency implements Comparable<ValueAndFrequency>{
  	private int value;
	  private double frequency;

	  ValueAndFrequency(int value, double frequency) {
		  this.value = value;
		  this.frequency = frequency;
	  }

  	public int compareTo(ValueAndFrequency o) {
       if (o == null) throw new NullPointerException(); //emulate other compareTo
       int x = Double.compare(this.frequency, o.frequency);
     
       if (x > 0)
          return -1; //descending order
       if (x < 0)
          return 1;
       return 0;
     }

	  public int getValue(){
		  return value;
	  }

	  public double getFrequency() {
		return frequency;
	  }
}
