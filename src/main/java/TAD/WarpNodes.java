/*
 * Groups one warp's samples into nodes keyed by the integer part of coordinate times
 * scaleOfSpring, summing frequency, highlighted frequency and color per node. The constructor runs
 * the seven-argument setNodes, which collects WarpNode objects in a TreeMap. It then copies them
 * into parallel arrays in ascending key order, so index i of coordinates, frequencies, highlights
 * and rgbs refers to the same node. Samples whose validFrequency is 0 are skipped, and when none
 * remain the arrays stay null. The getters return the arrays themselves.
 */
package TAD;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class WarpNodes{

  /* private */
  double[] coordinates;
  /**
   * Per node, the summed spring frequency, or the sample count when no spring frequencies are
   * given.
   */
  double[] frequencies;
  /**
   * Per node, the part of frequencies that belongs to selected samples.
   */
  double[] highlights;
  /**
   * Per node, the color accumulated through RGBUtility.addRGB; null when highlightRates is null.
   */
  double[][] rgbs;


  /* constructor */
  WarpNodes(double[] validCoordinate,
   double[] validSpringFrequency,
   double[] validFrequency,
   boolean[] validSelection,
   double scaleOfSpring,
   float[] highlightRates,
   long[][] validRGBs){
    setNodes(validCoordinate, validSpringFrequency,validFrequency, validSelection, scaleOfSpring, highlightRates, validRGBs);
  }



  /**
   * setNodes
   * 座標をスケールごとにまとめ、frequency, highlight, RGB を集計する。
   * */
  private void setNodes(double[] validCoordinate,
  double[] validSpringFrequency,
  double[] validFrequency,
  boolean[] validSelection,
  double scaleOfSpring,
  float[] highlightRates,
  long[][] validRGBs){

    double updatedFrequency, updatedHighlight;
    double frequency, highlight;
    double coordinate; //scaled coordinate;
    double[] rgb;

    boolean hasColor;

    Map frequencyMap = new TreeMap();
    WarpNode warpNode;
    Integer scaledCoordinate;

    hasColor = (validRGBs!=null)? true:false;
    int numberOfValidSamples = validCoordinate.length;


    //setting frequency and highlight
    for(int i = 0; i < numberOfValidSamples; i++){
      // validFrequency is used only to filter out zero-frequency samples; the weight added below
      // comes from validSpringFrequency.
      if(validFrequency[i] == 0)
          continue;
      //coordinateをスケールにあわせる。
      coordinate = (double)validCoordinate[i] * scaleOfSpring;

      // The cast truncates toward zero. With scale 10, the coordinates 0.31 and 0.38 both fall in
      // bucket 3, and -0.05 and 0.05 both fall in bucket 0.
      scaledCoordinate = new Integer((int)coordinate);
      if(!frequencyMap.containsKey(scaledCoordinate)){

        frequency = (validSpringFrequency != null)? validSpringFrequency[i]: 1.0;
        highlight = (validSelection != null && validSelection[i])? frequency : 0;
        // A new node keeps the raw coordinate of the first sample in its bucket; later samples in
        // that bucket add weight but do not move it.
        warpNode = new WarpNode(validCoordinate[i], frequency, highlight);
        // Color is accumulated only when both validRGBs and highlightRates are given.
        // highlightRates is checked for null, but its values are not read.
        if(hasColor && highlightRates != null){
        	if(validSpringFrequency == null){
        		warpNode.putRGB(RGBUtility.addRGB(new double[3], validRGBs[i]));
        	}else{
        		warpNode.putRGB(RGBUtility.addRGB(new double[3], validRGBs[i], 
        			(double)validSpringFrequency[i]));
            }
        }

        frequencyMap.put(scaledCoordinate, warpNode);

      }else{
        //既にこの座標にwarpが存在するとき
        warpNode = (WarpNode)frequencyMap.get(scaledCoordinate);
        updatedFrequency = warpNode.getFrequency();
        updatedHighlight = warpNode.getHighlight();
        rgb = warpNode.getRGB();


        // Uses the same weighting as a new node: the spring frequency if present, otherwise 1 per
        // sample. For example, weights 2 and 3 with only the second selected give frequency 5 and
        // highlight 3.
        frequency = (validSpringFrequency != null)? validSpringFrequency[i]: 1.0;

        updatedFrequency += frequency;


        if(validSelection != null){
          if(validSelection[i])
              updatedHighlight += frequency;
        }

        warpNode.putFrequency(updatedFrequency);
        warpNode.putHighlight(updatedHighlight);
        if(hasColor & highlightRates != null){
        	if(validSpringFrequency == null)
        		warpNode.putRGB(RGBUtility.addRGB(rgb, validRGBs[i]));
        	else
        		warpNode.putRGB(RGBUtility.addRGB(rgb, validRGBs[i], 
        			(double)validSpringFrequency[i]));
        }

        //再度Mapへ登録
        frequencyMap.put(scaledCoordinate, warpNode);
      } //warpNodeコンストラクタ if ends
    } //for ends

    //transfer data (frequencyMap to arrays )
    int nNodes;
    nNodes = frequencyMap.size();
    // With no nonzero samples, the method returns early and every array stays null.
    if(nNodes == 0)
    	return;
    coordinates = new double[nNodes]; //指定座標
    frequencies = new double[nNodes];
    highlights = new double[nNodes];
    rgbs = new double[nNodes][3];

    Set keyset = frequencyMap.keySet();
    int index = 0;

    // TreeMap iterates in ascending key order, so the arrays come out sorted by bucket.
    for (Iterator it = keyset.iterator(); it.hasNext();) {
            Integer key = (Integer)it.next();
            WarpNode warpNode1 = (WarpNode) frequencyMap.get(key);
            coordinates[index] = warpNode1.getCoordinate();
            frequencies[index] = warpNode1.getFrequency();
            highlights[index] = warpNode1.getHighlight();
            if(hasColor){
              rgbs[index] = warpNode1.getRGB();
            }
            index++;
    }
    // Colors copied above are dropped again when highlightRates is null, so getRGBs returns null
    // in that case.
    if(highlightRates == null)
    	rgbs = null;
    frequencyMap.clear();
    frequencyMap = null;
    warpNode = null;
  }

  /** setNodes */
  private void setNodes(double[] validCoordinate,
  double[] validSpringFrequency,
  double[] validFrequency,
  boolean[] validSelection,
  double scaleOfSpring,
  long[][] validRGBs){

    // Aggregates only highlights and colors. highlightMap holds the summed selected weight per
    // bucket, and frequencyMap holds each bucket's color array. It sets neither coordinates nor
    // frequencies, and it accumulates color whenever validRGBs is given, without looking at
    // highlightRates.
    double updatedHighlight;
    double frequency, highlight;
    double coordinate; //scaled coordinate;
    double[] rgb;

    boolean hasColor;

    Map frequencyMap = new TreeMap();
    Map highlightMap = new TreeMap();

    Integer scaledCoordinate;

    hasColor = (validRGBs!=null)? true:false;
    int numberOfValidSamples = validCoordinate.length;


    for(int i = 0; i < numberOfValidSamples; i++){
      if(validFrequency[i] == 0)
          continue;
      //coordinateをスケールにあわせる。
      coordinate = (double)validCoordinate[i] * scaleOfSpring;
      scaledCoordinate = new Integer((int)coordinate);
      if(!frequencyMap.containsKey(scaledCoordinate)){

        highlight = 0.0;
        if(validSelection != null){
          if(validSelection[i]){
            highlight = (validSpringFrequency == null)? 1.0 : validSpringFrequency[i] ;
          }
        }
        highlightMap.put(scaledCoordinate, new Double(highlight));
        if(hasColor){
          if(validSpringFrequency == null)
             frequencyMap.put(scaledCoordinate, RGBUtility.addRGB(new double[3], validRGBs[i]));
          else
             frequencyMap.put(scaledCoordinate, RGBUtility.addRGB(new double[3], validRGBs[i], (double)validSpringFrequency[i]));
        }

      }else{
        //既にこの座標にwarpが存在するとき updating of warpNode
        rgb = (double[])frequencyMap.get(scaledCoordinate);
        updatedHighlight = ((Double)highlightMap.get(scaledCoordinate)).doubleValue();

        // A constant 1 serves as the highlight weight of a selected sample when no spring
        // frequencies are given.
        frequency = 1.0;

        if(validSelection != null){
          if(validSelection[i]){
            highlight = (validSpringFrequency == null)? frequency : (double)validSpringFrequency[i] ;
            updatedHighlight += highlight;
          }
        }
        highlightMap.put(scaledCoordinate, new Double(updatedHighlight) );

        if(hasColor){
          if(validSpringFrequency == null)
             frequencyMap.put(scaledCoordinate, RGBUtility.addRGB(rgb, validRGBs[i]));
          else
             frequencyMap.put(scaledCoordinate, RGBUtility.addRGB(rgb, validRGBs[i], (double)validSpringFrequency[i]));
        }

      } //warpNodeコンストラクタ if ends
    } //for ends
    //transfer data (frequencyMap to arrays )
    int nNodes;
    nNodes = highlightMap.size();
    if(nNodes == 0)
    	return;
    highlights = new double[nNodes];
    // When validRGBs is null, the rows are never filled and stay at zero.
    rgbs = new double[nNodes][3];

    Set keyset = highlightMap.keySet();
    int index = 0;

    for (Iterator it = keyset.iterator(); it.hasNext();) {
            Integer key = (Integer)it.next();
            highlights[index] = ((Double)highlightMap.get(key)).doubleValue();
            if(hasColor){
              rgbs[index] = (double[])frequencyMap.get(key);
            }
            index++;
    }
    frequencyMap.clear();
    highlightMap.clear();
    frequencyMap = null;
    highlightMap = null;
  }


  public double[] getCoordinate(){
    return coordinates;
  }
  public double[] getFrequency(){
    return frequencies;
  }

  public double[] getHighlight(){
    return highlights;
  }

  /**
   * Divides each node's highlight by its frequency in float, so 3 of 5 gives 0.6; nodes with zero
   * frequency keep 0. Both highlights and frequencies must be filled, as the seven-argument
   * setNodes does.
   */
  public float[] getFractionOfHighlight(){
	  float[] fractionOfHighlight = new float[highlights.length];
	  for(int i = 0; i < fractionOfHighlight.length; i++){
		  if( frequencies[i] == 0.0)
			  continue;
		  fractionOfHighlight[i] = (float)highlights[i] / (float)(frequencies[i]) ;		  
	  }
	  return fractionOfHighlight;
  }


  public double[][] getRGBs(){
    return rgbs;
  }


}
