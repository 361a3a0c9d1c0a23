/*
 * Holds one warp position's coordinate with a frequency and a highlight value that can be read and
 * replaced, plus a three-slot RGB array; putRGB keeps the caller's array itself, so later edits to
 * it show through getRGB.
 */
package TAD;

class WarpNode{

    double coordinate;
    double frequency;
    double highlight;
    double[] rgb = new double[3];

    /** コンストラクタ*/
    WarpNode(){
    }

    /* constructor */
   WarpNode(double coordinate, double frequency, double highlight){
      this.coordinate = coordinate;
      this.frequency = frequency;
      this.highlight = highlight;
     }
   /**
    * Frequency and highlight stay at 0.0 here.
    */
   WarpNode(double coordinate){
       this.coordinate = coordinate;
   }

    double getCoordinate(){
      return coordinate;
    }

    double getFrequency(){
      return frequency;
    }

    /* frequency */
    void putFrequency(double d){
      frequency = d;
    }

    double getHighlight(){
      return highlight;
    }
    /* highlight */
    void putHighlight(double d){
      highlight = d;
    }

    double[] getRGB(){
      return rgb;
    }
    void putRGB(double[] val){
      rgb = val;
    }
  }
