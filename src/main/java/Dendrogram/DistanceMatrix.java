/*
 * Builds sparse tables of pairwise row distances, limited to rows whose positions lie within a
 * fixed gap of each other, and keeps them in stores under the "dist" directory. Each building
 * constructor writes the distances and their pair labels as raw binary streams to dist/dist plus
 * either dist/row and dist/col or dist/index and dist/rank. It then builds Bdouble/Bint stores on
 * those same paths with the pair count n and sorts the distances, passing the label stores along
 * to the sort. The no-argument constructor instead opens stores left by an earlier build. The
 * accessors read distances by sorted position, map a position back to its row pair, and filter
 * rows or pairs listed in except; setInf2, g and ginv replay the exact pair order the double[][]
 * constructor writes, so all four must change together.
 */
package Dendrogram;

import TAD.ParallelCoordinate;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class DistanceMatrix{
    /**
     * First entry holds the number of rows the build covered; getLength, getNullNode2 and the pair
     * walks read it.
     */
    private Bint length;
    /**
     * First entry holds the row-gap limit used when writing, so a later reload and the pair walks
     * in g, ginv and setInf2 use the same limit.
     */
    private Bint upper;

    /**
     * Distances, one per stored pair, reordered by the sort at the end of each building
     * constructor.
     */
    private Bdouble dist;
    /**
     * Filled only by the double[][] constructor: index.get(p) is the write position of the pair
     * now at position p, and rank is its inverse.
     */
    private Bint index, rank;
    /**
     * Row and column numbers of each stored pair; filled by the ParallelCoordinate and file
     * constructors, not by the double[][] one.
     */
    private Bint rows;
    private Bint cols;
    /**
     * Exclusions: get and getNullNode test it with 1-based row numbers, while setInf2 adds pair
     * write positions that get2 tests.
     */
    private Bint except;
    /**
     * Number of pairs written by this build.
     */
    private int n;
    private int upper_;
    /**
     * from and to bound the node numbers that getNullNode reports, 1 through to-from+1.
     */
    private int from;
    private int to;
    /**
     * Distance threshold for the ParallelCoordinate constructor; only sums strictly below it are
     * stored.
     */
    private double di;

    /**
     * Opens the stores a previous build left on the fixed paths and reads the gap limit from the
     * first upper entry. index and rank stay null and n stays 0, so get2, getLR and length() need
     * a building constructor instead.
     */
    public DistanceMatrix()
    {
        except = new Bint("dist/except");
        dist=new Bdouble("dist/dist");
        rows= new Bint("dist/row");
        cols= new Bint("dist/col");
        length=new Bint("dist/numberOfAxis");
        upper=new Bint("dist/upper");
        upper_=upper.get(0);
        except.count();
        dist.count();
        rows.count();cols.count();
        length.count();
        upper.count();

    }

    /**
     * Compares each row with at most the next 29 rows, summing the square roots of absolute
     * per-column differences over columns whose main-vector weight is positive for both rows, and
     * keeps only pairs whose sum is below di. Example: differences 0.04 and 0.09 give 0.2+0.3 =
     * 0.5, kept; a single difference of 4 gives 2, dropped.
     */
    public DistanceMatrix(ParallelCoordinate coo_)
    {
        upper=new Bint("dist/upper");
        // upper bounds how far apart two compared rows may be
        di=1;
        upper_=30;
        upper.add(upper_);
        n=0;
        // Each row of this array is one item; every row must have at least coo[0].length columns.
        // With fewer than two rows the outer loop never runs and n stays 0.
        double[][] coo=coo_.coordinateVectors();
        DataOutputStream d1,d2,d3;
        try {
            d1 = new DataOutputStream(new FileOutputStream("dist/dist"));
            d2 = new DataOutputStream(new FileOutputStream("dist/row"));
            d3 = new DataOutputStream(new FileOutputStream("dist/col"));

            for(int i=0;i<coo.length-1;i++)
            {
                if(i==0&&n!=0) upper_=coo.length;
                else upper_=30;
                // j stops before i+30 and at the last row: with 20 rows, i=0 and i=5 both run j up
                // to 19; with 100 rows, i=0 runs j=1..29.
                for(int j=i+1;j<Math.min(upper_+i,coo.length);j++)
                {
                    double x=0;
                    for(int k=0;k<coo[0].length;k++)// 各カラム毎
                    {
                        // A column counts only when both rows give it a positive weight; any other
                        // column adds nothing to x.
                        if(coo_.getRelation().getMainVector(i).getWeight(k)>0&&coo_.getRelation().getMainVector(j).getWeight(k)>0)
                            x=x+Math.sqrt(Math.abs(coo[i][k]-coo[j][k]));
                    }

                    if(x<di) {
                        d1.writeDouble(x);
                        // Progress output, printed only for kept pairs that start at the first
                        // row.
                        if(i==0)System.out.println(n+" "+i+" "+j);
                        // Pair numbers are stored 1-based, matching the 1-based node numbers
                        // getNullNode checks against except.
                        d2.writeInt(i+1);
                        d3.writeInt(j+1);
                        n=n+1;
                    }
                }
            }
            // With from=0, getNullNode covers nodes 1..coo.length.
            from=0;to=coo.length-1;
            length = new Bint("dist/numberOfAxis");
            length.add(coo.length);
            d1.close();
            d2.close();
            d3.close();
            try {
                except=new Bint("dist/except");
                // Stores are built on the files just written, sized by the pair count n.
                dist=new Bdouble("dist/dist",n);
                rows= new Bint("dist/row",n);
                cols= new Bint("dist/col",n);
                // The distance store is sorted over positions 0..n-1 with rows and cols passed as
                // companions, so each pair label is meant to stay with its distance; n=0 gives the
                // empty range 0..-1.
                HalfwayQuickSort.quickSort(dist,new Bint[]{rows,cols},0,n-1);
                rows.print();
                cols.print();
                dist.print();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads two space-separated text files line by line in parallel: f gives a header and per-row
     * code columns, d gives numeric rows, and data line i of each describes the same row. Pairs
     * are formed among 1-based data rows from_..to_, each row meeting at most the next 399, with
     * absolute differences summed over columns coded in both rows; every pair is stored with no
     * threshold.
     */
    public DistanceMatrix(File f,File d, int from_, int to_)
    {
        upper=new Bint("dist/upper");
        // upper bounds how far apart two compared rows may be
        upper_=400;
        upper.add(upper_);
        n=0;
        this.from=from_;
        this.to=to_;
        DataOutputStream d1,d2,d3;
        try {

            BufferedReader brD = new BufferedReader(new FileReader(d));
            BufferedReader brF=new BufferedReader(new FileReader(f));
            // Throws NullPointerException inside the try if f is empty, which the outer catch
            // prints.
            String[] irowR = brF.readLine().split(" ");
            int b = 0;
            // b ends one past the last "QC_code" header token, or 0 if there is none; tokens from
            // b on are code columns and a counts them. Example: header "id QC_code p1 p2" gives
            // b=2, a=2.
            for (int i = 0; i < irowR.length; i++)
                if (irowR[i].equals("QC_code")) b = i + 1;
            int a = irowR.length - b;
            int c = 0;
            String[] names = new String[a];
            double[] weight = new double[a];
            for (int i = 0; i < a; i++) {
                names[i] = irowR[i + b];
                weight[i] = 1;
            }
            // rowF is f's first data line; d's header is skipped, rowD1 is its first data line and
            // rowD2 the next, and rowD2 turning null ends the outer loop.
            String rowF=brF.readLine();
            brD.readLine();
            String rowD1=brD.readLine(),rowD2;
            rowD2=brD.readLine();
            int rowD_index=1,colD_index=1;
            double di=0;
            // Moves both readers ahead by from_-1 lines so rowD1 and rowF hold data line from_ and
            // rowD_index equals from_; from_=3 skips two lines, from_<=1 skips none.
            for(int i=1;i<from_;i++)
            {
                rowF=brF.readLine();
                rowD1=rowD2;
                rowD2=brD.readLine();
                rowD_index=rowD_index+1;
            }
            d1 = new DataOutputStream(new FileOutputStream("dist/dist"));
            d2 = new DataOutputStream(new FileOutputStream("dist/row"));
            d3 = new DataOutputStream(new FileOutputStream("dist/col"));
            // A pass runs only while a later data line exists and the current row is at most to_,
            // since the file's last row has no later partner.
            while(rowD2!=null && rowD_index<=to_)
            {
                // Both files are reopened and rescanned from the start for every row, so work
                // grows with rows times file length; these readers are closed at the end of each
                // pass.
                BufferedReader brD2 = new BufferedReader(new FileReader(d));
                BufferedReader brF2=new BufferedReader(new FileReader(f));
                brF2.readLine();
                brD2.readLine();
                colD_index=1;

                // Skipping the header plus rowD_index lines leaves rowD3 and rowF2 on data line
                // rowD_index+1, and colD_index ends equal to that line number.
                for(int i=1;i<rowD_index+1;i++) {
                    colD_index = colD_index + 1;
                    brD2.readLine();
                    brF2.readLine();
                }
                String rowD3=brD2.readLine();
                String rowF2=brF2.readLine();

                double[][] coo1=getCoordinateVector(rowD1,rowF,a,c,b);
                // Stops at end of file, at row rowD_index+400 and after to_. Example from_=3,
                // to_=5: row 3 meets rows 4 and 5, row 4 meets row 5, row 5 meets none.
                while(rowD3!=null&&colD_index<Math.min(upper_+rowD_index,to_+1)
                ) {
                    double[][] coo2 = getCoordinateVector(rowD3,rowF2,a,c,b);

                    double x=0;
                    for(int k=0;k<coo1[0].length;k++)
                    {
                        // Only columns coded in both rows count; dist gives the absolute
                        // difference.
                        if(coo1[1][k]>0&&coo2[1][k]>0)
                            x=x+dist(coo1[0][k],coo2[0][k]);

                    }
                    d1.writeDouble(x);
                    System.out.println(rowD_index+" "+colD_index);

                    // Renumbers so row from_ becomes 1: the example pairs (3,4), (3,5), (4,5) are
                    // stored as (1,2), (1,3), (2,3).
                    d2.writeInt(rowD_index-from_+1);
                    d3.writeInt(colD_index-from_+1);
                    n=n+1;
                    colD_index++;
                    rowD3=brD2.readLine();
                    rowF2=brF2.readLine();

                }
                rowF=brF.readLine();
                rowD1=rowD2;
                rowD2=brD.readLine();
                rowD_index=rowD_index+1;
                brD2.close();
                brF2.close();
            }

            length = new Bint("dist/numberOfAxis");
            // rowD_index ends one past the last processed row, so this stores rowD_index-from_:
            // 6-3 = 3 in the example.
            length.add(rowD_index+1-from_-1);
            d1.close();
            d2.close();
            d3.close();
            try {
                except=new Bint("dist/except");
                dist=new Bdouble("dist/dist",n);
                rows= new Bint("dist/row",n);
                cols= new Bint("dist/col",n);
                // Sorts the distances over 0..n-1, passing rows and cols as companions of the
                // sort.
                QuickSort.quickSort(dist,new Bint[]{rows,cols},0,n-1);
               rows.print();
                cols.print();
                dist.print();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two-file reading over every data row, numbering rows from 1 with no offset and letting
     * each row meet at most the next nine rows.
     */
    public DistanceMatrix(File f,File d)
    {
        upper=new Bint("dist/upper");
        // upper bounds how far apart two compared rows may be
        upper_=10;
        upper.add(upper_);
        n=0;
        this.from=0;
        this.to=0;
        try {

            BufferedReader brD = new BufferedReader(new FileReader(d));
            BufferedReader brF=new BufferedReader(new FileReader(f));
            String[] irowR = brF.readLine().split(" ");
            int b = 0;
            for (int i = 0; i < irowR.length; i++)
                if (irowR[i].equals("QC_code")) b = i + 1;
            int a = irowR.length - b;
            int c = 0;
            String[] names = new String[a];
            double[] weight = new double[a];
            for (int i = 0; i < a; i++) {
                names[i] = irowR[i + b];
                weight[i] = 1;
            }
            String rowF=brF.readLine();
            brD.readLine();
            String rowD1=brD.readLine(),rowD2;
            rowD2=brD.readLine();
            // Indices are 0-based here and shifted to 1-based only when written.
            int rowD_index=0,colD_index=0;
            double di=0;
            DataOutputStream d1,d2,d3;
            d1 = new DataOutputStream(new FileOutputStream("dist/dist"));
            d2 = new DataOutputStream(new FileOutputStream("dist/row"));
            d3 = new DataOutputStream(new FileOutputStream("dist/col"));
            while(rowD2!=null )
            {
                BufferedReader brD2 = new BufferedReader(new FileReader(d));
                BufferedReader brF2=new BufferedReader(new FileReader(f));
                brF2.readLine();

                brD2.readLine();
                colD_index=0;

                // Skipping the header plus rowD_index+1 lines leaves rowD3 on 0-based data line
                // rowD_index+1, with colD_index equal to that index.
                for(int i=0;i<rowD_index+1;i++) {
                    colD_index = colD_index + 1;
                    brD2.readLine();
                    brF2.readLine();
                }
                String rowD3=brD2.readLine();
                String rowF2=brF2.readLine();

                double[][] coo1=getCoordinateVector(rowD1,rowF,a,c,b);
                // Keeps colD_index-rowD_index below 10: row 0 meets rows 1..9, row 5 meets rows
                // 6..14.
                while(rowD3!=null&&colD_index<upper_+rowD_index
                ) {
                    double[][] coo2 = getCoordinateVector(rowD3,rowF2,a,c,b);

                    double x=0;
                    for(int k=0;k<coo1[0].length;k++)
                    {
                        if(coo1[1][k]>0&&coo2[1][k]>0)
                            x=x+dist(coo1[0][k],coo2[0][k]);

                    }
                    d1.writeDouble(x);
                    // 0-based pair (0,1) is stored as (1,2).
                    d2.writeInt(rowD_index+1);
                    d3.writeInt(colD_index+1);
                    n=n+1;
                    colD_index++;
                    rowD3=brD2.readLine();
                    rowF2=brF2.readLine();

                }
                rowF=brF.readLine();
                rowD1=rowD2;
                rowD2=brD.readLine();
                rowD_index=rowD_index+1;
                brD2.close();
                brF2.close();
            }
            // to takes the last column counter: with N≥2 data rows the final pass pairs rows N-2
            // and N-1 and leaves it at N; with fewer than two rows the loop never runs and to
            // stays 0.
            to=colD_index;
            System.out.println(rowD_index+" "+colD_index);
            length = new Bint("dist/numberOfAxis");
            // rowD_index ends at N-1 for N≥2 data rows, so this stores N.
            length.add(rowD_index+1);
            d1.close();
            d2.close();
            d3.close();
            try {
                except=new Bint("dist/except");
                dist=new Bdouble("dist/dist",n);
                rows= new Bint("dist/row",n);
                cols= new Bint("dist/col",n);
                QuickSort.quickSort(dist,new Bint[]{rows,cols},0,n-1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns {values, weights} for one row; "NN" columns get weight 0
    private double[][] getCoordinateVector(String rowD,String rowF,int a, int di, int b)
    {
        // The j-th distinct code in the row, in order of first appearance, takes the j-th number
        // of rowD, so columns sharing a code share one value; rowF must hold at least a+b tokens.
        double[] d_weight=new double[a];
        double[] d_vector=new double[a];
        double[][] rval=new double[2][];
        String[] irowF=rowF.split(" ");
        String[] irowFP=new String[a];
        for(int i=0;i<a;i++) irowFP[i]=irowF[i+b];
        // Distinct codes in first-seen order, "NN" left out.
        String[] pcode_unique=unique(irowFP,"NN");
        String[] irowD=rowD.split(" ");
        double[] irowD_d=new double[irowD.length];
        for(int i=0;i<irowD.length;i++) irowD_d[i]=Double.valueOf(irowD[i]);
        // Every number after the first is shifted by the first: "2 3 5" becomes 2, 5, 7.
        for(int i=1;i<irowD.length;i++) irowD_d[i]=irowD_d[i]+irowD_d[0];

        int ii=pcode_unique.length-1;
        for(int i=0;i<a;i++)
            if(!irowFP[i].equals("NN"))
            {
                d_weight[i]=1;
                // Example: codes A, NN, B, A with rowD "2 3 5" give values 2, 0, 5, 2 and weights
                // 1, 0, 1, 1; the third number goes unused. rowD needs at least as many numbers as
                // distinct codes, or indexing irowD_d throws.
                for(int j=0;j<ii+1;j++) if(irowFP[i].equals(pcode_unique[j])) d_vector[i]=irowD_d[j];
            }else{d_weight[i]=0;d_vector[i]=0;}
        rval[0]=d_vector;rval[1]=d_weight;
        return rval;
    }

    /**
     * Compares every row with each row up to 99 positions later by summing absolute column
     * differences, writes each pair in order of gap and then first row, and records where each
     * pair ends up after sorting.
     */
    public DistanceMatrix(double[][] obj_)
    {
        upper=new Bint("dist/upper");
        // upper bounds how far apart two compared rows may be
        upper_=100;
        upper.add(upper_);
        try {
            // Creates the dist directory if missing before the streams open files in it; the mkdir
            // result is not checked.
            new File("dist").mkdir();

            length = new Bint("dist/numberOfAxis");
            length.add(obj_.length);
            int k=length.get(0);
            n=0;
            int nn=0;
            DataOutputStream d1,d2,d3;
            d1 = new DataOutputStream(new FileOutputStream("dist/dist"));
            d2 = new DataOutputStream(new FileOutputStream("dist/index"));
            d3 = new DataOutputStream(new FileOutputStream("dist/rank"));
            // Write order for 4 rows: gap 1 gives (0,1), (1,2), (2,3) at positions 0-2, gap 2
            // gives (0,2), (1,3) at 3-4, gap 3 gives (0,3) at 5.
            for(int i=1;i<Math.min(k,upper.get(0));i++)
            {
                for(int j=0;j<k-i;j++)
                {
                    int t=j+i;

                    double  x=0;
                    // Assumes every row has obj_[0].length columns.
                    for(int s=0;s<obj_[0].length;s++) {
                        x = x + dist(obj_[j][s], obj_[t][s]);
                    }
                    d1.writeDouble(x);
                    // index and rank both start as the identity, each holding its own write
                    // position.
                    d2.writeInt(n);
                    d3.writeInt(n);
                    n=n+1;
                }
            }
            d1.close();
            d2.close();
            d3.close();
            try {
                except=new Bint("dist/except");
                dist=new Bdouble("dist/dist",n);
                index= new Bint("dist/index",n);
                rank=new Bint("dist/rank",n);
                // index is the sort's companion, so afterwards index.get(p) is the write position
                // of the distance now at position p.
                QuickSort.quickSort(dist,index,0,dist.length()-1);
                // rank inverts index: if index holds 3, 0 at positions 0, 1, then rank.get(3)=0
                // and rank.get(0)=1.
                for(int i=0;i<n;i++)rank.set(index.get(i),i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pair count from this build; 0 after the no-argument constructor.
     */
    public int length(){return n;}
    /**
     * Write helpers that print an IOException instead of throwing it.
     */
    public void writeValue(DataOutputStream d,double k)
    {
        try {
            d.writeDouble(k);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void writeValue(DataOutputStream d,int k)
    {
        try {
            d.writeInt(k);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns -1 when the read fails, including end of stream, since EOFException is an
     * IOException.
     */
    public double readValue(DataInputStream d)
    {
        double rval=-1;
        try {
            rval=d.readDouble();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rval;
    }

    public Bint getExcept()
    {
        return except;
    }
    /**
     * Collects, into a store on dist/nullNode, every 1-based node from 1 to to-from+1 not in
     * except (a negative isInclude counts as absent). The range is 1..coo.length after the
     * ParallelCoordinate build and 1..to_-from_+1 after the range build.
     */
    public Bint getNullNode()
    {
        Bint nullNode=new Bint("dist/nullNode");
        for(int i=0; i<=to-from;i++) {
            if(except.isInclude(i + 1) < 0)
                nullNode.add(i+1);
        }
        return nullNode;
    }
    /**
     * Same as getNullNode but over nodes 1..length.get(0).
     */
    public Bint getNullNode2()
    {
        Bint nullNode=new Bint("dist/nullNode");
        for(int i=0; i<length.get(0);i++)
            if(except.isInclude(i+1)<0)nullNode.add(i+1);
        return nullNode;
    }

    /**
     * Replays the double[][] constructor's write order and adds to except the write position of
     * every pair that includes 0-based row k. Example: 4 rows and k=1 add positions 0, 1 and 4,
     * the pairs (0,1), (1,2), (1,3).
     */
    public void setInf2(int k)
    {
        try {
            int i0=0;
            int nn=0;

            for(int i=1;i<Math.min(length.get(0),upper.get(0));i++) {
                for (int j = 0; j < length.get(0) - i; j++) {
                    if (j == k || j+i == k) {
                        except.add(i0);
                    }
                    i0++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the distance at position k unless row p or row q is in except, in which case -1.
     */
    public double get(int p,int q,int k)
    {
        if(except.isInclude(p)<0&&except.isInclude(q)<0)
            return dist.get(k);
        else
            return -1;
    }
    public double get(int k)
    {
        return dist.get(k);
    }

    /**
     * Translates sorted position k back to its write position through index, returning -1 if
     * setInf2 excluded that pair; needs index from the double[][] constructor.
     */
    public double get2(int k)
    {
        int kk=index.get(k);
        if(except.isInclude(kk)>=0)return -1;
        return dist.get(k);
    }


    /**
     * Row count minus one.
     */
    public int getLength()
    {
        return length.get(0)-1;
    }
    /**
     * rows and cols are set only by the ParallelCoordinate and file constructors.
     */
    public void print()
    {
        dist.print();
        cols.print();
         rows.print();
    }
    /**
     * Drops every occurrence of na and keeps the first copy of each other value, in first-seen
     * order: A, NN, B, A with na "NN" gives A, B.
     */
    public static String[] unique(String[] df,String na)
    {
        String[] w_=new String[df.length];
        int n=0;
        for(String d:df) {
            if(!d.equals(na)){
                // Only the n filled slots of w_ are searched.
                if(!match(d,w_,n)){
                    w_[n++]=d;
                }
            }
        }
        String[] w = new String[n];
        for(int i=0;i<n;i++) {
            w[i] = w_[i];
        }
        return w;
    }
    /**
     * Searches the whole array.
     */
    public static boolean match(String s,String[] df)
    {
        int n=df.length;
        return match(s,df,n);
    }
    public static boolean match(String s,String[] df,int n)
    {
        for(int i=0;i<n;i++) if(s.equals(df[i])) return true;
        return false;
    }

    /**
     * Per-column absolute difference.
     */
    private double dist(double x,double y){return Math.abs(x-y);}

    /**
     * Row pair, 1-based, of the distance at sorted position i.
     */
    public int[] getLR(int i)
    {
        return g(index.get(i));
    }
    // where k in index
    private int[] g(int k)
    {
        // Walks the write order until position k and returns its rows 1-based: with 4 rows, k=4 is
        // (1,3) and gives {2,4}. A k past the last pair gives {0,0}; each call walks from the
        // start.
        int i0=0;
        int nn=0;
        int[] rval=new int[2];
        for(int i=1;i<Math.min(length.get(0),upper.get(0));i++) {
            for (int j = 0; j < length.get(0) - i; j++) {
                int t = j+i;
                if (i0 == k) {
                        rval[0]=j+1;
                        rval[1]=t+1;
                        return rval;
                }
                i0++;
            }
        }
       return rval;
    }
    // g()inverse
    private int ginv(int l,int r)
    {
        // Takes 0-based rows, unlike g's 1-based result: with 4 rows ginv(1,3) is 4. A pair
        // outside the order returns the total pair count.
        int i0=0;
        int nn=0;
        for(int i=1;i<Math.min(length.get(0),upper.get(0));i++) {
            for (int j = 0; j < length.get(0) - i; j++) {
                if (j ==l && j+i == r) {
                    return i0;
                }
                i0++;
            }
        }
        return i0;
    }

    public static void main(String[] args) {
        // Sample matrix of four-column rows built from a recurring block of six rows.
        double[][] array = {{1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},

                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},

                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},

                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},

                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3},
                {1, 2, 3, 4}, {4, 2, 3, 1},
                {3, 5, 6, 2},
                {2, 3, 4, 6},
                {2, 4, 6, 8},
                {3, 5, 4, 3}, {1, 2, 3, 4}

        };
    }
}
