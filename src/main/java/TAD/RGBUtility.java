/*
 * Adds a long RGB triple to a running total and returns a fresh three-element array, leaving base
 * untouched; a null base counts as zero.
 */
package TAD;

class RGBUtility{
		public static double[] addRGB(double[] base,long[] rgb){
			double[] ret=new double[3];
			if(base==null){
				base=new double[3];
			}
			ret[0]=base[0]+rgb[0];
			ret[1]=base[1]+rgb[1];
			ret[2]=base[2]+rgb[2];
			return ret;
		}
		/**
		 * Boxed form; a null element inside a non-null base throws on unboxing.
		 */
		public static Double[] addRGB(Double[] base,long[] rgb){
			Double[] ret=new Double[3];
			if(base==null){
				base=new Double[]{0.0,0.0,0.0};
			}
			ret[0]=base[0]+rgb[0];
			ret[1]=base[1]+rgb[1];
			ret[2]=base[2]+rgb[2];
			return ret;
		}
		/**
		 * Scaled sum, e.g. base {1,2,3}, rgb {10,0,4}, powerRose 0.5 gives {6,2,5}.
		 */
		public static double[] addRGB(double[] base,long[] rgb,double powerRose){
			double[] ret=new double[3];
			if(base==null){
				base=new double[3];
			}
			ret[0]=base[0]+rgb[0]*powerRose;
			ret[1]=base[1]+rgb[1]*powerRose;
			ret[2]=base[2]+rgb[2]*powerRose;
			return ret;
		}
		public static Double[] addRGB(Double[] base,long[] rgb,double powerRose){
			Double[] ret=new Double[3];
			if(base==null){
				base=new Double[]{0.0,0.0,0.0};
			}
			ret[0]=base[0]+rgb[0]*powerRose;
			ret[1]=base[1]+rgb[1]*powerRose;
			ret[2]=base[2]+rgb[2]*powerRose;
			return ret;
		}
	}
