/*
 * Holds one dendrogram node's coordinates in one of two forms: double x positions with three
 * heights, or int x positions with only the height y2. Each constructor fills just one form and
 * leaves the other at zero. Callers must therefore read through the getters that match the
 * constructor they used.
 */
package TAD;

  //Stores the coordinates of a dendrogram node.
  class DendrogramNode {
       private int x1int;
       private int x2int;
       private double x1;
       private double x2;
       private double y1;
       private double y2;
       private double y3;
       /**
        * Constructors
        */
      DendrogramNode(double x1,double x2,double y1,double y2,double y3){
      	      this.x1=x1;
      	      this.x2=x2;
             this.y1=y1;
      	      this.y2=y2;
      	      this.y3=y3;
      }
      /**
       * Sets only the integer positions and the height. x1, x2, y1 and y3 stay 0.0, so getLeft or
       * getLeftHeight on such a node returns 0.0.
       */
      DendrogramNode(int x1int, int x2int, double y2){
      	      this.x1int=x1int;
      	      this.x2int=x2int;
      	      this.y2=y2;
      }    
     /**
      * get methods
      */
     double getHeight(){
           return y2;
     }    
     double getLeft(){
           return x1;
     }
     double getLeftHeight(){
           return y1;
     }
     int getLeftInt(){
           return x1int;
     }
     double getRight(){
           return x2;
     }
     double getRightHeight(){
           return y3;
     }
     int getRightInt(){
           return x2int;
     }
     /**
      * set methods
      */
     void setHeight(double y2){
           this.y2 = y2;
     }
     void setLeft(double x1){
           this.x1 = x1;
     }
     void setLeftHeight(double y1){
           this.y1 = y1;
     }
     void setLeftInt(int x1int){
           this.x1int = x1int;
     }
     void setRight(double x2){
           this.x2 = x2;
     }
     void setRightHeight(double y3){
           this.y3 = y3;
     }
     void setRightInt(int x2int){
           this.x2int = x2int;
     }
}
