/*
 * Computes, for each group of data vectors, one location and one scale per vector, taken from the
 * top eigenvector of a symmetric generalized eigenproblem solved with the netlib Java LAPACK
 * routines. locationScale works in the space of the vectors that vary: it builds packed matrices
 * from the weighted data, replaces the group-weight matrix by its generalized inverse with ginv,
 * and folds that into the problem with ca. It then solves with Dsygv1, or, when groups are chosen,
 * with the sign-constrained search in Dsygv2 repeated over several passes. findLocationAndScale2
 * instead works in the space of records, factoring each group by QR and solving back through R.
 * Square matrices are flat arrays whose row-major lower half is the column-major upper half LAPACK
 * reads with uplo "U"; on an abort both routes show a dialog through env, set pc.success to false
 * and return null.
 */
package TAD;

import javax.swing.JOptionPane;

import org.netlib.lapack.Dgeqrf;
import org.netlib.lapack.Dorgqr;
import org.netlib.lapack.Dsyev;
import org.netlib.lapack.Dsygv;
import org.netlib.util.intW;

/**
 * Holds the ParallelCoordinate whose success flag is cleared on an abort, and keeps the last
 * result of findLocationAndScale in locationAndScale.
 */
class TextilePlotTransform {
  private static double TINY=1.0e-8; // eigenvalues not above this are treated as 0

  ParallelCoordinate pc;
  /**
   * Static, so each constructor call replaces it for every instance; the static Dsygv1 also reads
   * it to show its error dialog.
   */
  static TRAD env;

  /**
   * Rows are groups: element 0 is the location and element 1+k the scale of the group's k-th
   * vector. Null before the first call or when no vector varies.
   */
  public double[][] locationAndScale = null;

  TextilePlotTransform(ParallelCoordinate pC,TRAD e) {
    pc=pC;
    env=e;
  }

  /**
   * locationScale multiplies data by the weights in place, so calling this twice on the same
   * arrays weights the data twice.
   */
  void findLocationAndScale(double[][] data,double[][] weightsTable,int nObs,int nGroups,
                            int groupStarts[],int vectorLength,int matrixDimension,int chosenGroups[],int nChosenGroups,
                            double results[], int pass,int nGroups2[])    {
    locationAndScale=locationScale(data,weightsTable,nObs,nGroups,groupStarts,
                               vectorLength,matrixDimension,chosenGroups,nChosenGroups,results,pass,
                               nGroups2);
  }

  double[][] locationScale (double[][] array1,double[][] wtTable,int nObs,int nGroups,
           int groupStarts[],int vectorLength,int matrixDimension,int chosenGroups[],int nChosenGroups,
           double results[],int pass,int nGroups2[]) {
// array1[v][site]: data vectors; wtTable[groupNo][site]: weights.
// Returns, for each group, its location followed by the scale of each of its vectors.

    double array2[][];
    // Row i gets 1+nGroups2[i] slots, the location then one scale per vector; the fill loop at the
    // end writes groupStarts[i+1]-groupStarts[i] scales, so nGroups2[i] must be at least that
    // count.
    array2 = new double[nGroups2.length][];
    for (int i = 0; i < nGroups2.length; i++)
      array2[i] = new double[1+nGroups2[i]];

    int rankMax=0;
    double weight[]=new double[vectorLength];
    double cp[]=new double[nObs];
    double array4[]=new double[nGroups*nGroups];
    double ssq[]=new double[vectorLength];
    int starts2[]=new int[1+nGroups];
    double b1[]=new double[nGroups*nGroups];
    double a3[]=new double[nGroups*vectorLength];
    double c3[]=new double[vectorLength*vectorLength];
    double b4[]=new double[vectorLength*vectorLength];
    double output[]=new double[vectorLength];
    output[0]=0.0;
    double objective=Double.NEGATIVE_INFINITY;
    double result[]=new double[vectorLength];

// Weight the data vectors and sum the weights of each site.
    for (int i=0;i<nObs;i++) {
      cp[i]=0.0;
      for (int groupNo = 0;groupNo<nGroups;groupNo++) {
        for (int v=groupStarts[groupNo];v<groupStarts[1+groupNo];v++) {
          array1[v][i] = array1[v][i]*wtTable[groupNo][i];
        }
        // cp[i] is the total weight of site i over all groups; wip skips sites where it is not
        // positive.
        cp[i]=cp[i]+wtTable[groupNo][i];
      }
    }

    for (int groupNo = 0;groupNo<nGroups;groupNo++) {
      for (int v=groupStarts[groupNo];v<groupStarts[1+groupNo];v++) {
        double a2=sum(array1[v],nObs);
        // Sum of squares about the unweighted mean of the weighted vector, e.g. weighted values
        // {1,3} with nObs 2 give 10 - 16/2 = 2. Only vectors with ssq above 0 enter the matrices,
        // which are packed to skip the rest.
        ssq[v]=ip(array1[v],array1[v],nObs)-a2*a2/nObs;
      }
    }

// Number of vectors with a nonzero sum of squares.
    int rankMax2 = 0;
    for (int v=0;v<vectorLength;v++) {
      if (ssq[v]>0.0) rankMax2++;
    }

    if (rankMax2==0)    {
        JOptionPane.showMessageDialog(env.frame,
                     "No significant data vectors to plot: all NAs or no variation");
        pc.success=false;
        return null;
    }

    int trow=0,siteNo=0,rowSum2=0,colSum=0,diagPos=0,lastColSum=0;
    double constant1=0.0,constant2=0.0,constant3=0.0;
    int groupNo;
    // Builds, in packed numbering that skips vectors with ssq 0, the lower half of b1 (group by
    // group), a3 (packed vector by group, stride nGroups) and the lower halves of c3 and b4
    // (stride vectorLength). tcol is the packed index of this group's first varying vector; by the
    // end of a group trow has advanced by its number of varying vectors and becomes the next tcol.
    for (groupNo = 0;groupNo<nGroups;groupNo++) {
      int tcol=trow;
      starts2[groupNo] = tcol;
      int kIdx=0;
      // kIdx carries on across the off-diagonal blocks, so each block's columns start at colSum2,
      // the packed index of g1's first varying vector.
      for (int g1=0;g1<=groupNo;g1++) {
        int colSum2 = kIdx;
        trow = tcol;
        if (groupNo>g1) {
// Off-diagonal blocks.
          b1[groupNo*nGroups+g1] = -wip(wtTable[groupNo],wtTable[g1],cp,nObs);
          // c3 gets minus the cp-weighted product of the two weighted vectors and b4 stays zero,
          // so b4 ends up block diagonal by group.
          for (int v1=groupStarts[groupNo];v1<groupStarts[groupNo+1];v1++) {
            if (ssq[v1]>0.0) {
              kIdx=colSum2;
              for (int v2=groupStarts[g1];v2<groupStarts[1+g1];v2++) {
                if (ssq[v2]>0.0) {
                  int rowSum = trow*vectorLength+kIdx;
                  c3[rowSum] = - wip(array1[v1],array1[v2],cp,nObs);
                  b4[rowSum] = 0.0;
                  kIdx += 1;
                }
              }
              trow += 1;
            }
          }
        }
        else {
// Diagonal block: lower half only.
          double rowSum = sum(wtTable[g1],nObs);
          // The group's total weight less the sum of w squared over cp; e.g. a single group with
          // weights {1,1}, so cp {1,1}, gives 2 - 2 = 0, an eigenvalue ginv later drops.
          b1[groupNo*nGroups+g1] = -wip(wtTable[groupNo],wtTable[g1],cp,nObs)+rowSum;
          for (int v1=groupStarts[groupNo];v1<groupStarts[1+groupNo];v1++) {
            if (ssq[v1]>0.0) {
              int pos = trow*vectorLength+colSum2;
              // v2 stops at v1, so only the lower half is filled; pos starts at the packed column
              // colSum2.
              for (int v2=groupStarts[g1];v2<=v1;v2++) {
                if (ssq[v2]>0.0) {
                  // The two vector sums are multiplied and divided by the group's total weight
                  // rowSum; the loop below leaves out sites whose cp or group weight is 0.
                  double centre=sum(array1[v1],nObs)*sum(array1[v2],nObs)/rowSum;
                  double byTotal=0.0;
                  double byGroup=0.0;
                  for (int site=0;site<nObs;site++) {
                    double prod = array1[v1][site]*array1[v2][site];
                    if (cp[site]>0.0)
                      byTotal = byTotal+prod/cp[site];
                    if (wtTable[g1][site]>0.0)
                      byGroup = byGroup+prod/wtTable[g1][site];
                  }
                  // c3 keeps minus the cp-weighted product plus centre; b4 is the within-group
                  // scatter, the product over the group weight less centre.
                  c3[pos]=-byTotal+centre;
                  b4[pos]=byGroup-centre;
                  pos += 1;
                }
              }
              trow++;
            }
          }
        }
      }
      // Each row of a3 holds, per group g1, the sum of w_g1 times the weighted vector over cp,
      // less the vector's own sum when g1 is its group.
      for (int g1=0;g1<nGroups;g1++) {
        trow = tcol;
        if (groupNo==g1) {
          for (int v1=groupStarts[groupNo];v1<groupStarts[1+groupNo];v1++) {
            if (ssq[v1]>0.0) {
              a3[trow*nGroups+g1]= wip(wtTable[g1],array1[v1],cp,nObs)-sum(array1[v1],nObs);
              trow = trow+1;
            }
          }
        }
        else {
          for (int v1=groupStarts[groupNo];v1<groupStarts[1+groupNo];v1++){
            if (ssq[v1]>0.0) {
              a3[trow*nGroups+g1]=wip(wtTable[g1],array1[v1],cp,nObs);
              trow = trow+1;
            }
          }
        }
      }
    }
    // groupNo equals nGroups here, so the last entry of starts2 is the total number of varying
    // vectors, rankMax2.
    starts2[groupNo]=trow;
    // b1 now holds the lower half of its generalized inverse; array4 is only workspace.
    ginv(b1,nGroups,array4);
    // c3 becomes a3^T b1^+ a3 minus the old c3, and each row of a3 is replaced by b1^+ times it,
    // the form the location loop below uses.
    ca(b1,a3,c3,nGroups,vectorLength);

    // Takes the eigenvector for the matrixDimension-th largest eigenvalue of the leading rankMax2
    // block of c3 x = lambda b4 x.
    if (nChosenGroups==0) {
      Dsygv1(c3,b4,vectorLength,rankMax2,result,matrixDimension,output);
      double maxEigenvalue = output[rankMax2-1];
    }

    else {
// Solutions restricted by the groups chosen by the user.
      int[] selectIdx = new int[1+vectorLength];
      int[] list=new int[1+vectorLength];

      int count=0;
      for (int nge=0;nge<nChosenGroups;nge++) {
        // chosenGroups holds 1-based group numbers, hence the -1 on the lower bound; list holds
        // the fixed flags, all 0 to start.
        for (int v=groupStarts[chosenGroups[nge]-1];v<groupStarts[chosenGroups[nge]];v++) {
          selectIdx[count]=v;
          list[count]=0;
          count++;
        }
      }
// Shift the selected indices past the vectors without variation.
      int nZero=0;
      int kIdx=0;
      // E.g. with ssq 0 only at vector 1 and selected vectors {2,3}, nZero is 1 by v=2, so they
      // become packed indices {1,2}.
      for (int v=0;v<vectorLength;v++) {
        if (ssq[v]==0.0) {
          nZero=nZero+1;
        }
        if (v==selectIdx[kIdx] && kIdx<count) {
          selectIdx[kIdx] = selectIdx[kIdx]-nZero;
          kIdx=kIdx+1;
        }
      }

      int nSelected=kIdx;
      double[] bestResult = null,bestWeight = null;
      // Each pass r starts Dsygv2 from the eigenvector r places below the matrixDimension-th
      // largest; the pass whose final largest eigenvalue output[nDim-1] is highest supplies
      // result. list is reset so every pass starts with no component fixed.
      for (int r=0;r<pass;r++)  {
        for (int i=0;i<nSelected;i++) list[i]=0;
        int nDim=Dsygv2(c3,b4,starts2,vectorLength,rankMax2,output,weight,
                        nChosenGroups,chosenGroups,selectIdx,list,nSelected,matrixDimension,r);
        if (objective<output[nDim-1])  {
          objective=output[nDim-1];
          for (int i=0;i<rankMax2;i++) result[i]=weight[i];
        }
      }
    }

    double[] eigenvalues=output;
    int skwPos=0;
    // A group's location is the dot product of the result weights with that group's column of the
    // transformed a3, over all rankMax2 packed rows.
    for (int groupNo2=0;groupNo2<nGroups;groupNo2++) {
      double xValue_=0.0;
      for (int v2=0;v2<rankMax2;v2++) {
        xValue_=xValue_+a3[nGroups*v2+groupNo2]*result[v2];
      }
      array2[groupNo2][0]=xValue_;
      // Varying vectors take their scales from result in packed order through skwPos; vectors
      // without variation get scale 0.
      for (int v=groupStarts[groupNo2];v<groupStarts[groupNo2+1];v++) {
        if (ssq[v]>0.0) {
          array2[groupNo2][v-groupStarts[groupNo2]+1] = result[skwPos];
          skwPos+=1;
        }
        else {
          array2[groupNo2][v-groupStarts[groupNo2]+1] = 0.0;
        }
      }
    }

    return array2;
  }

  /**
   * Same output layout as locationScale but built over records: centre and weight each group's
   * vectors, orthonormalize them by QR, take the top eigenvector over records of the summed
   * projections against a weight matrix, then map it back to scales by solving with R.
   */
  double[][] findLocationAndScale2(double a1[][],double cp[][],int sites,int nGroups,int starts[],int vectorLength,
                                   double output[],int pass,int groupIdx2[])     {
// a1[v][site]: data vectors; cp[groupNo][site]: weights; starts[nGroups+1]: first vector of each group.
    if (sites==1) {
      JOptionPane.showMessageDialog(env.frame,"Error: the number of records=1");
      pc.success=false;
      return null;
    }
    // a5 and a0 each hold (sites-1)^2 doubles, one million each at 1001 records; an option index
    // above 0 aborts.
    if (sites>1000) {
      if (JOptionPane.showOptionDialog(env.frame,env.dict.get("Number of Records=")+sites,
        env.dict.get("May take time and memory"),
        JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,env.options,env.options[0])>0) {
          pc.success=false;
        return null;
      }
    }
    // Row k gets groupIdx2[k]+1 slots, filled from starts, so they must cover each group's vector
    // count.
    double output2[][] = new double[groupIdx2.length][];
    for (int k = 0; k < groupIdx2.length; k++) {
      output2[k] = new double[groupIdx2[k] + 1];
    }
    double qq[][]=new double[nGroups][];
    double cp1[]=new double[nGroups];
    double q0[]=new double[sites];
    // Set true for every group here, so the tests on it below always pass in this method.
    boolean kohtStop[]=new boolean[nGroups];
    double keskiv[]=new double[vectorLength];
    for (int groupNo=0;groupNo<nGroups;groupNo++) {
      kohtStop[groupNo]=true;
      cp1[groupNo]=0.0;
      for (int siteNo=0; siteNo<sites; siteNo++) {
        // cp1 is the group's total weight and q0 the total weight per record over all groups.
        cp1[groupNo]=cp1[groupNo]+cp[groupNo][siteNo];
        q0[siteNo]=q0[siteNo]+cp[groupNo][siteNo];
      }
// Centre the vectors of the group at their weighted means.
      for (int v=starts[groupNo];v<starts[groupNo+1];v++) {
        keskiv[v]=0.0;
        for (int siteNo=0;siteNo<sites;siteNo++) {
          keskiv[v]=keskiv[v]+a1[v][siteNo]*cp[groupNo][siteNo];
        }
        keskiv[v]=keskiv[v]/cp1[groupNo];
        for (int siteNo=0;siteNo<sites;siteNo++) {
          // Each vector becomes weight times (value minus weighted mean), so records with weight 0
          // hold 0 for finite values; keskiv keeps the means for the location at the end.
          a1[v][siteNo]=cp[groupNo][siteNo]*(a1[v][siteNo]-keskiv[v]);
        }
      }
// QR decomposition of the centred vectors of the group.
      int nv=starts[groupNo+1]-starts[groupNo];
      qq[groupNo]=new double[nv*nv];
      double q2[]=new double[sites*nv];
      for (int i=0;i<nv;i++) {
        for (int j=0; j<sites; j++) {
          // q2 is column-major, sites by nv with leading dimension sites: column i is vector i.
          q2[i*sites+j] = a1[starts[groupNo]+i][j];
        }
      }
      double tauTable[]=new double[nv];
      double colMeansTable[]=new double[nv];
      intW info = new intW(0);
      // colMeansTable serves only as LAPACK workspace of length nv.
      Dgeqrf.dgeqrf(sites,nv,q2,0,sites,tauTable,0,colMeansTable,0,nv,info);
// Keep R.
      for (int l=0;l<nv;l++) {
        // R(k,l) for k<=l is kept at qq[l*nv+k], the same column-major layout.
        for (int k=0;k<1+l;k++)
          qq[groupNo][l*nv+k] = q2[l*sites+k];
      }
// Construct Q.
      Dorgqr.dorgqr(sites,nv,nv,q2,0,sites,tauTable,0,colMeansTable,0,nv,info);
      // Q's columns replace the vectors only at records with positive weight; elsewhere the
      // centred value stays.
      for (int i=0;i<nv;i++) {
        for (int j=0; j<sites; j++) {
          if (cp[groupNo][j]>0.0)
            a1[starts[groupNo]+i][j] = q2[i*sites+j];
        }
      }
    }

    // Both are (sites-1) square, stride sites-1, lower half only; the last record is left out and
    // its direction entry set to 0. Over all records a row of a0 would sum to q0[i] minus the sum
    // of cp[g][i] over groups, which is 0, so the full matrix would be singular.
    double a5[] = new double[(sites-1)*(sites-1)];
    double a0[] = new double[(sites-1)*(sites-1)];
    for (int i=0;i<sites-1;i++) {
      for (int j=0;j<i+1;j++) {
        a5[i*(sites-1)+j]=0.0;
        a0[i*(sites-1)+j]=0.0;
        for (int groupNo=0;groupNo<nGroups;groupNo++) {
          if (kohtStop[groupNo]) {
            for (int v=starts[groupNo];v<starts[groupNo+1];v++) {
              if (cp[groupNo][i]>0.0 && cp[groupNo][j]>0.0)
                a5[i*(sites-1)+j] = a5[i*(sites-1)+j] + a1[v][i]*a1[v][j];
            }
            // Each group subtracts w_g(i)*w_g(j)/cp1_g; the diagonal then gets q0[i] added below.
            a0[i*(sites-1)+j] = a0[i*(sites-1)+j] - cp[groupNo][i]*cp[groupNo][j]/cp1[groupNo];
          }
        }
      }
      a0[i*(sites-1)+i] = a0[i*(sites-1)+i] + q0[i];
    }

    double eigenVector[]=new double[sites-1];
    double direction[]=new double[sites];
    double scale[]=new double[vectorLength];
    int nEigen=1;
    double a6[]=new double[sites];
    // m=1 asks for the largest eigenvalue's eigenvector; a6 receives the sites-1 eigenvalues
    // ascending, so a6[sites-2] is that largest one.
    Dsygv1(a5,a0,sites-1,sites-1,eigenVector,nEigen,a6);
    double maxEigen=a6[sites-2];
    for (int i=0;i<sites;i++) {
      if (i<sites-1) {
        direction[i]=eigenVector[i];
      } else {
        direction[i]=0.0;
      }
    }

    // Each group's scales solve R s = Q^T d / maxEigen with d the direction; for one vector with
    // Q^T d = 6, R = 2 and maxEigen = 3 the scale is 1.
    for (int groupNo=0;groupNo<nGroups;groupNo++) {
      int nv=starts[groupNo+1]-starts[groupNo];
      if (nv==1) {
        scale[starts[groupNo]] = 0.0;
        for (int i=0;i<sites;i++) {
          scale[starts[groupNo]]=scale[starts[groupNo]]+a1[starts[groupNo]][i]*direction[i];
        }
        if (kohtStop[groupNo]) {
          scale[starts[groupNo]] = scale[starts[groupNo]] / qq[groupNo][0] / maxEigen;
        }
      }
      else if (nv==2) {
        double[] colMeansTable2 = new double[2];
        colMeansTable2[1]=0.0;
        colMeansTable2[0]=0.0;
        for (int i=0;i<sites;i++) {
          colMeansTable2[0]=colMeansTable2[0]+a1[starts[groupNo]][i]*direction[i];
          colMeansTable2[1]=colMeansTable2[1]+a1[starts[groupNo]+1][i]*direction[i];
        }
        // R is [[qq[0], qq[2]], [0, qq[3]]]: the second scale is solved first, then the first with
        // the R(0,1) term removed.
        scale[starts[groupNo]] = (colMeansTable2[0] / qq[groupNo][0] -
                 qq[groupNo][2] * colMeansTable2[1] / qq[groupNo][0] / qq[groupNo][3]) / maxEigen;
        scale[starts[groupNo]+1] = colMeansTable2[1] / qq[groupNo][3] / maxEigen;
      }
      else {
        double[] colMeansTable3 = new double[nv];
        for (int j=0;j<nv;j++) {
          for (int i=0;i<sites;i++) {
            colMeansTable3[j]=colMeansTable3[j]+a1[starts[groupNo]+j][i]*direction[i];
          }
        }
// Back substitution with the triangular factor R.
        for (int i1=nv-1;i1>=0;i1--) {
          double total=0.0;
          for (int i2=i1;i2<nv;i2++) {
            // Includes i2 = i1, whose scale is still 0 from the array's creation, so only the
            // later, already solved scales count.
            total=total+qq[groupNo][i2*nv+i1]*scale[starts[groupNo]+i2];
          }
          scale[starts[groupNo]+i1]=(colMeansTable3[i1]-total*maxEigen)/qq[groupNo][i1*nv+i1]/maxEigen;
        }
      }
    }

    double[] eigenvalues=a6;
    int kIdx2=0;
    for (int groupNo=0;groupNo<nGroups;groupNo++) {
      double ip=0.0;
      for (int j=0;j<sites;j++)     {
        ip = ip + direction[j] * cp[groupNo][j];
      }
      // loc is the direction's weighted mean over the group's records.
      double loc = ip / cp1[groupNo];
      double a4=0.0;
      for (int j=starts[groupNo];j<starts[groupNo+1];j++) {
        a4 = a4 - keskiv[j] * scale[j];
      }
      // Subtracting the scaled means lets scales apply to raw values: loc plus the sum of
      // s*(x-mean) equals this entry plus the sum of s*x.
      output2[groupNo][0] = a4+loc;
      for (int j=starts[groupNo];j<starts[groupNo+1];j++) {
        // kIdx2 walks scale in vector order across all groups.
        output2[groupNo][j-starts[groupNo]+1] = scale[kIdx2];
        kIdx2++;
      }
    }
    return(output2);
  }

  /**
   * Sums a*b/weights only where the weight is positive, so records with weight 0 or less add
   * nothing.
   */
  final double wip(double a[], double b[], double weights[], int length) {
    double a2=0.0;
    for (int i = 0; i < length; i++) {
      if (weights[i] > 0.0) a2+=a[i]*b[i]/weights[i];
    }
    return(a2);
  }

  final double wip(double a[], double weights[], int length) {
    double a2=0.0;
    for (int i = 0; i < length; i++) {
      if (weights[i] > 0.0) a2+=a[i]/weights[i];
    }
    return(a2);
  }

  double wip2(double a[], double b[],double m[], int length) {
//    Calculates the bilinear form a^t m b.
    double a2=0.0;
    for (int i=0; i<length; i++) {
      for (int j=0; j<length; j++) {
        // m is read column-major: m[i+j*length] is element (i,j).
        a2 += a[i]*b[j]*m[i+j*length];
      }
    }
    return (a2);
  }

  void ca(double a[], double b[], double c[], int length1, int length2) {
//        Using the lower half of the symmetric "a", computes
//        c = b^t a b - c (lower half only) and overwrites "b" with a b.
    double a1[] = new double[length1*length2];
    // Row j of a1 is a times row j of b, with a(i,k1) read from its lower half at
    // a[max*length1+min].
    for (int j=0; j<length2; j++) {
      for (int i=0; i<length1; i++) {
        a1[j*length1+i] =0.0;
        for (int k1=0; k1<length1; k1++) {
          if (i>k1) {
            a1[j*length1+i] += a[i*length1+k1]*b[j*length1+k1];
          } else {
            a1[j*length1+i] += a[k1*length1+i]*b[j*length1+k1];
          }
        }
      }
    }

    for (int j=0; j<length2; j++) {
      for (int i=0; i<=j; i++)  {
        double tot=0;
        for (int k1=0; k1<length1; k1++) {
          tot = tot + b[i*length1+k1]*a1[j*length1+k1];
        }
          // Element (j,i), i<=j, of c in row-major lower form is b_i dotted with (a b_j), less the
          // old value.
          c[j*length2+i] = tot - c[j*length2+i];
      }
    }
    for (int i=0; i<length1*length2; i++) b[i]=a1[i];
  }

  int gradient(double a[], double b[], int siteNo, int lengthContig, double eigenValue,
                          double eigenVector[], double grad[]) {
//    Gradient of the eigenproblem for the components fixed at zero.
      for (int i=0; i<lengthContig; i++) {
      // Only entries where eigenVector is 0 get minus row i of (a - eigenValue*b) times
      // eigenVector, reading both matrices' lower halves with row stride siteNo; the rest stay 0,
      // and the method returns 1 in every case.
      grad[i]=0.0;
      if (eigenVector[i]==0.0)   {
        for (int j=0; j<lengthContig; j++) {
          if (i>j) {
            grad[i] = grad[i] - a[siteNo*i+j]*eigenVector[j]
                              + eigenValue*b[siteNo*i+j] * eigenVector[j];
          } else {
            grad[i] = grad[i] - a[siteNo*j+i]*eigenVector[j]
                              + eigenValue*b[siteNo*j+i] * eigenVector[j];
          }
        }
      }
    }
    return(1);
  }

  double sum(double a[], int length)  {
    double dd=0.0;
    for (int i=0; i<length; i++) dd=dd+a[i];
    return(dd);
  }

  int sum (int a[]) {
    int dd=0;
    for (int i=0; i<a.length; i++) dd=dd+a[i];
    return(dd);
  }

  double ip(double a[], double b[],int length) {
    double dd=0.0;
    for (int i=0; i<length; i++) dd=dd+a[i]*b[i];
    return(dd);
  }

  void subMatrix(int matrixDimension, double a1[], double a0[], int list[]) {
//  Copies the lower half of "a1" into "a0" without the rows and columns in "list".
    int kIdx=0,kIdx3=0;
    // list must be ascending and end with a value never equal to a row index (Dsygv2 uses -1).
    // E.g. dimension 3 and list {1,-1}: row 0 keeps (0,0) at a0[0], row 2 keeps (2,0) and (2,2) at
    // a0[3] and a0[4].
    for (int j=0; j<matrixDimension; j++) {
        if (list[kIdx]==j) {
            kIdx=kIdx+1;
        } else {
            int kIdx2 = 0;
            int col = 0;
            for (int l=0; l<1+j; l++) {
                if (list[kIdx2] == l)  {
                    kIdx2=kIdx2+1;
                } else {
                    a0[kIdx3*matrixDimension+col] = a1[j*matrixDimension+l];
                    col = col + 1;
                }
            }
        kIdx3 = kIdx3 + 1;
        }
    }
  }

  void superVector(int nVector, double w[], double w1[], int list[]) {
//    Fills "w1" from "w", putting zeros at the positions in "list".
    int toSum=0,toSum2=0;
    // Same list rule; e.g. nVector 3, list {1,-1}, w {a,b} gives w1 {a,0,b}.
    for (int j=0; j<nVector; j++) {
      if (list[toSum]==j)
      {
        w1[j]=0;
        toSum = toSum + 1;
      }
      else
      {
        w1[j]=w[toSum2];
        toSum2=toSum2+1;
      }
    }
  }

  void ginv(double a2[], int siteNo, double a3[]) {
//  Replaces the lower half of the symmetric "a2" with its generalized inverse; "a3" is used as workspace.
    String mx="V",uplo="U";
    int lda=siteNo;
    double a1[]=new double[siteNo];
    double qwork[]=new double[3*siteNo];
    int lwork = 3 * siteNo;
    intW info = new intW(0);
    // a2 is zeroed to accumulate the result; dsyev returns ascending eigenvalues in a1 and the
    // eigenvectors as columns of a3, column j1 starting at a3[j1*siteNo].
    for (int j2=0;j2<siteNo*siteNo;j2++)  {
      a3[j2] = a2[j2];
      a2[j2] = 0.0;
    }
    try {
	Dsyev.dsyev(mx,uplo,siteNo,a3,0,lda,a1,0,qwork,0,lwork,info);
    }
    catch(Exception e) {
	e.printStackTrace();
	JOptionPane.showMessageDialog(env.frame,
		"Dsyev Error");
    }

    for (int j1=0; j1<siteNo; j1++) {
      // Eigenvalues at or below TINY, negatives included, are dropped; each other one adds v v^T /
      // lambda, e.g. eigenvalue 4 with unit vector (1,0) adds 0.25 at (0,0).
      if (a1[j1] > TINY) {
        for (int j2=0; j2<siteNo; j2++) {
          for (int k=0; k<1+j2; k++) {
            a2[j2*siteNo+k] += a3[j1*siteNo+j2]*a3[j1*siteNo+k]/a1[j1];
          }
        }
      }
    }
  }

  public static intW Dsygv1(double a1[],double a0[],int matrixDimension, int contigVector, double r[], int m, double output[]) {
//     Generalized eigenvalue decomposition of the leading contigVector x contigVector blocks.
    int  itype=1;
    String mx="V", uplo="U";
    int ldaA=contigVector;
    int ldaB=contigVector;
    int array1KoSize = contigVector;
    double newVector[] = new double[contigVector*3];
    int lwork = 3*contigVector;
    intW info = new intW(0);
    double[] a2 = new double[contigVector*contigVector];
    double[] a3 = new double[contigVector*contigVector];

    // Copies from stride matrixDimension into compact arrays of stride contigVector.
    for (int j2=0;j2<contigVector;j2++) {
      for (int j1=0;j1<contigVector;j1++) {
        a2[j1+j2*contigVector]=a1[j1+j2*matrixDimension];
        a3[j1+j2*contigVector]=a0[j1+j2*matrixDimension];
      }
    }
    try {
    // itype 1 solves a1 x = lambda a0 x, which needs a0's block positive definite; eigenvalues go
    // to output ascending and a2 is overwritten with the eigenvectors as columns.
    Dsygv.dsygv(itype, mx, uplo, array1KoSize, a2, 0, ldaA, a3, 0, ldaB, output, 0, newVector, 0, lwork, info);
    }
    catch(Exception e) {
	e.printStackTrace();
	JOptionPane.showMessageDialog(env.frame,
		"Dsygv Error");
    }

// Eigenvector of the m-th largest eigenvalue.
    int gof = contigVector*(contigVector-m);
    for (int o2=0;o2<contigVector;o2++) {
      r[o2]=a2[gof+o2];
    }

    return(info);
  }

  int Dsygv2(double a2[], double a3[], int starts[], int rowIdx, int sites, double output[],
           double r[], int nGroups1, int groupIdx[], int selectIdx[], int chosen2[], int nSelected, int matrixDimension, int pass)  {
//  Solves the generalized eigenvalue problem a2 x = lambda a3 x with the components in "chosen2"
//  held at zero, releasing or fixing components until the signs within the chosen groups agree.
    int itype=1;
    String mx="V", uplo="U";
    double newVector[] = new double[rowIdx];
    int ldaA = rowIdx, ldaB = rowIdx;
    double work[] = new double[3*rowIdx];
    int lwork=3*rowIdx;
    intW info = new intW(0);
    int removeIdx[] = new int[rowIdx];
    int nVector = sites;
    double grad[]=new double[rowIdx+1];
    double quadForm[]=new double[rowIdx+1];
    double signSum[]=new double[rowIdx+1];
    double a4[]=new double[rowIdx*rowIdx+1];
    double a6[]=new double[rowIdx*rowIdx+1];
    int truth[]=new int[rowIdx+1];
    int truth2[]=new int[rowIdx+1];
    for (int o=0;o<rowIdx;o++) {
      truth[o]=1;
      truth2[o]=1;
    }
    int iter=0;
    double constant1=0.0;
    int nFree;

    do    {
      iter++;
      int k=-1;
      constant1=0.0;
      int tot_moved=0;
      for (int o=0;o<rowIdx;o++) {
        output[o]= 0.0;
      }
      int nFixed=0;
      // Components flagged in chosen2 are held at zero; removeIdx lists their packed indices
      // ending in -1, and subMatrix and superVector read it as an ascending list.
      for (int j=0;j<nSelected;j++) {
        if (chosen2[j]>0) {
          removeIdx[nFixed]=selectIdx[j];
          nFixed=nFixed+1;
        }
      }
      removeIdx[nFixed]=-1;
      nFree=sites-nFixed;
      subMatrix(rowIdx,a2,a4,removeIdx);
      subMatrix(rowIdx,a3,a6,removeIdx);
      try {
	  // Solved at size nFree with leading dimension rowIdx, the stride subMatrix wrote with.
	  Dsygv.dsygv(itype, mx, uplo, nFree,a4,0,ldaA,a6,0,ldaB,output,0,work,0,lwork,info);
      }
      catch(Exception e) {
	  e.printStackTrace();
	  JOptionPane.showMessageDialog(env.frame,
		  "Dsygv Error");
      }
      for (int o=0;o<rowIdx;o++) {
        // Column nFree-matrixDimension-pass of the eigenvectors; pass only shifts the first
        // iteration, since it is set to 0 at the loop's end.
        newVector[o]=a4[rowIdx*(nFree-matrixDimension-pass)+o];
      }
      // Zeros go back at the fixed components, so r has one entry per packed component, and
      // gradient fills grad only at those zero entries.
      superVector(sites,newVector,r,removeIdx);
      gradient(a2,a3,rowIdx,sites,output[nFree-matrixDimension-pass],r,grad);

      int p=0;
      int visited=0;
      int q=0;
      // quadForm[j] is the b-form of the group's positive part minus that of its negative part;
      // e.g. r (1,-1) with identity b gives 1-1 = 0, and the fallback signSum, the sum of r|r|, is
      // also 0.
      for (int j=0;j<nGroups1;j++)  {
        quadForm[j]=0.0;
        signSum[j]=0.0;
        for (int i=starts[groupIdx[j]-1];i<starts[groupIdx[j]];i++)  {
          for (int k2=starts[groupIdx[j]-1];k2<starts[groupIdx[j]];k2++) {
            if (r[i]>0.0 && r[k2]>0.0) {
              if (i>k2) {
                quadForm[j] += r[i]*a3[k2+i*rowIdx]*r[k2];
              } else {
                quadForm[j] += r[i]*a3[i+k2*rowIdx]*r[k2];
              }
            }
            else if (r[i]<0.0 && r[k2]<0.0)
            {
              if (i>k2) {
                quadForm[j] -= r[i]*a3[k2+i*rowIdx]*r[k2];
              } else {
                quadForm[j] -= r[i]*a3[i+k2*rowIdx]*r[k2];
              }
            }
            visited++;
          }
          signSum[j]=signSum[j]+r[i]*Math.abs(r[i]);
        }
        if (quadForm[j]==0.0)
        {  quadForm[j]=signSum[j];
        }
// Fix the components whose sign disagrees with their group.
        for (int i=starts[groupIdx[j]-1];i<starts[groupIdx[j]];i++)  {
          // p follows chosen2's order across the chosen groups; a zero sign measure fixes every
          // still-free component of the group.
          if (quadForm[j]>0.0 && r[i]<0.0 && chosen2[p]==0)   {
            chosen2[p]=1;
            tot_moved=tot_moved+1;
          }
          else if (quadForm[j]<0.0 && r[i]>0.0 && chosen2[p]==0)     {
            chosen2[p]=1;
            tot_moved=tot_moved+1;
          }
          else if (quadForm[j]==0.0 && chosen2[p]==0)    {
            chosen2[p]=1;
            tot_moved=tot_moved+1;
          }
          p=p+1;
        }
      }
// If nothing was fixed, release the fixed component with the steepest gradient.
      if (tot_moved == 0) {
        for (int i2 = 0; i2 < nGroups1; i2++) {
          for (int i = starts[groupIdx[i2]-1]; i < starts[groupIdx[i2]]; i++) {
            // A fixed component is a candidate when its grad is negative in a positive group,
            // positive in a negative group, or nonzero in a zero group; the largest magnitude
            // wins.
            if (quadForm[i2] > 0.0 && grad[i] < 0.0 && chosen2[q]==1) {
              if (-1.0 * grad[i] > constant1)   {
                k = q;
                constant1 = -1.0*grad[i];
              }
            }
            else if (quadForm[i2] < 0.0 && grad[i] > 0.0 && chosen2[q]==1) {
              if (grad[i]>constant1)    {
                k = q;
                constant1 = grad[i];
              }
            }
            else if (quadForm[i2]==0.0 && chosen2[q]==1 && Math.abs(grad[i])>constant1)       {
              k = q;
              constant1 = Math.abs(grad[i]);
            }
            q=q+1;
          }
        }
        if (k>=0)   {
          chosen2[k]=0;
        }
        else {
          // No candidate: the current solution stands and is returned.
          return(nFree);
        }
      }
      pass=0;
    }
    while (iter<1000);
    return(nFree);
  }
}
