/*
 * Sorts double or int keys ascending while applying every swap to one or more label arrays or Bint
 * containers, so each label stays with its key. Each quickSort asks pivot for a splitting value,
 * partitions the inclusive range [l, r] around it and recurses on both halves. The Bdouble
 * overloads taking one Bint or a Bint array copy ranges with r - l below 10000 into plain arrays,
 * sort them with the array overloads and write them back with set. Larger ranges are partitioned
 * through get and swap.
 */
package Dendrogram;

public class QuickSort{
    
    /**
     * Returns the index of the larger of x.get(l) and the first later value that differs from it,
     * or -1 when [l, r] holds a single value or is empty. Using the larger value puts at least one
     * key on each side of the split, so both recursive ranges shrink. Example: 3, 3, 5, 1 gives i
     * = 2 and returns 2 (value 5).
     */
    public static int pivot(Bdouble x,int l,int r){
        int i;
        for(i=l+1;i<=r && x.get(l)==x.get(i);++i);
        if(i>r) return -1;
        return x.get(l) >= x.get(i) ? l : i;
    }
    
    public static int pivot(int x[],int l, int r)
    {
        int i = l + 1;
        for(;i <= r && x[l] == x[i];++i);
        
        if(i > r) return -1;
        
        return x[l] >= x[i] ? l : i;
    }
    /**
     * Moves keys below pivot to [l, return - 1] and keys at least pivot to [return, r], swapping y
     * at the same positions. With a pivot from pivot(), l < return <= r. Example: 3, 3, 5, 1 with
     * pivot 5 swaps 5 and 1 and returns 3.
     */
    public static int partition(int x[],int y[],int l,int r, int pivot)
    {
        int lp = l;
        int rp = r;
        while(lp <= rp)
        {
            for(;lp <= r && x[lp] < pivot;++lp);
            for(;rp >= l && x[rp] >= pivot;--rp);
            if(lp>rp) break;
            
            int a;
            a=x[lp]; x[lp] = x[rp]; x[rp] = a;
            a=y[lp]; y[lp] = y[rp]; y[rp] = a;
            ++lp;--rp;
        }
        return lp;
    }
    /**
     * A one-element range returns at once and an all-equal range stops on pivot's -1; otherwise
     * both halves are nonempty and smaller than [l, r], so the recursion ends.
     */
    public static void quickSort(int x[],int idx[],int l,int r)
    {
        if(l==r)return;
        
        int pivot_pos = pivot(x,l,r);
        if(pivot_pos != -1)
        {
            int sp = partition(x,idx,l,r,x[pivot_pos]);
            quickSort(x,idx,l,sp-1);
            quickSort(x,idx,sp,r);
        }
    }
    
    public static int partition(Bdouble bc,Bint bcL,int l,int r, double pivot){
        int lp = l;
        int rp = r;
        while(lp <= rp){
            for(;lp <= r && bc.get(lp) < pivot;++lp);
            for(;rp >= l && bc.get(rp) >= pivot;--rp);
            if(lp > rp) break;
            bc.swap(lp,rp);
            bcL.swap(lp,rp);

            ++lp;--rp;
        }
        return lp;
    }
    
    /**
     * Ranges of 10000 or more elements are split through the containers until they fall under the
     * cutoff; the println reports the bounds of every range handled in memory.
     */
    public static void quickSort(Bdouble bc,Bint bcL,int l,int r){
        if(l == r){
            return;
        }
        if(r - l < 10000){
            // small ranges are loaded and sorted in memory
            System.out.println(l + " " + r);
            double[] values = bc.get(l, r + 1);
            int[] labels = bcL.get(l, r + 1);
            quickSort(values, labels, 0, values.length - 1);
            bc.set(l, values);
            bcL.set(l, labels);
        }else{
            int pivotPos = pivot(bc,l,r);
            if(pivotPos != -1){
                int sp = partition(bc,bcL,l,r,bc.get(pivotPos));
                quickSort(bc,bcL,l,sp-1);
                quickSort(bc,bcL,sp,r);
            }
        }
    }
    
    public static int partition(Bdouble bc,Bint[] bcLs,int l,int r, double pivot){
        int lp = l;
        int rp = r;
        while(lp <= rp){
            for(;lp <= r && bc.get(lp) < pivot;++lp);
            for(;rp >= l && bc.get(rp) >= pivot;--rp);
            if(lp > rp) break;
            bc.swap(lp,rp);
            for(int k = 0; k < bcLs.length; k++){
                bcLs[k].swap(lp,rp);
            }

            ++lp;--rp;
        }
        return lp;
    }
    
    /**
     * bcLs needs at least two entries, because the in-memory branch reads bcLs[0] and bcLs[1],
     * while the container branch swaps every entry.
     */
    public static void quickSort(Bdouble bc,Bint[] bcLs,int l,int r){
        if(l == r){
            return;
        }
        if(r - l < 10000){
            // small ranges are sorted in memory, carrying only the first two label arrays
            System.out.println(l + " " + r);
            double[] values = bc.get(l, r + 1);
            int[][] labels = new int[2][];
            labels[0] = bcLs[0].get(l, r + 1);
            labels[1] = bcLs[1].get(l, r + 1);
            quickSort(values, labels, 0, values.length - 1);
            bc.set(l, values);
            bcLs[0].set(l, labels[0]);
            bcLs[1].set(l, labels[1]);
        }else{
            int pivotPos = pivot(bc,l,r);
            if(pivotPos != -1){
                int sp = partition(bc,bcLs,l,r,bc.get(pivotPos));
                quickSort(bc,bcLs,l,sp-1);
                quickSort(bc,bcLs,sp,r);
            }
        }
    }
    
    public static void swap(int x[],int l,int r)
    {
        int a;a=x[l];x[l]=x[r];x[r]=a;
    }
    public static void swap(double x[],int l,int r)
    {
        double a;a=x[l];x[l]=x[r];x[r]=a;
    }
    /**
     * Exchanges the object references, so whole Bint containers change places in the array.
     */
    public static void swap(Bint x[],int l,int r)
    {
        Bint a;a=x[l];x[l]=x[r];x[r]=a;
    }
    public static int pivot(double x[],int l,int r)
    {
        int i;
        for(i=l+1;i<=r && x[l]==x[i];++i);
        
        if(i>r) return -1;
        
        return x[l] >= x[i] ? l : i;
    }
    public static int partition(double x[],int y[],int l,int r, double pivot)
    {
        int lp = l;
        int rp = r;
        while(lp<=rp)
        {
            for(;lp <= r && x[lp] < pivot;lp++);
            for(;rp >= l && x[rp] >= pivot;rp--);
            if(lp>rp) break;
            swap(x,lp,rp);
            swap(y,lp,rp);
            
            lp++; rp--;
        }
        return lp;
    }
    public static void quickSort(double x[],int idx[],int l,int r)
    {
        if(l==r)return;
        
        int pivot_pos = pivot(x,l,r);
        if(pivot_pos != -1)
        {
            int sp = partition(x,idx,l,r,x[pivot_pos]);
            quickSort(x,idx,l,sp-1);
            quickSort(x,idx,sp,r);
        }
    }
    /**
     * Only rows y[0] and y[1] are swapped, so y must have at least two rows.
     */
    public static int partition(double x[],int y[][],int l,int r, double pivot)
    {
        int lp = l;
        int rp = r;
        while(lp<=rp)
        {
            for(;lp <= r && x[lp] < pivot;lp++);
            for(;rp >= l && x[rp] >= pivot;rp--);
            if(lp>rp) break;
            double a;
            a=x[lp]; x[lp] = x[rp]; x[rp] = a;
            {int b;b=y[0][lp]; y[0][lp] = y[0][rp]; y[0][rp] = b;}

            {int b;b=y[1][lp]; y[1][lp] = y[1][rp]; y[1][rp] = b;}
            
            lp++; rp--;
        }
        return lp;
    }
    public static void quickSort(double x[],int idx[][],int l,int r)
    {
        if(l==r)return;
        
        int pivot_pos = pivot(x,l,r);
        if(pivot_pos != -1)
        {
            int sp = partition(x,idx,l,r,x[pivot_pos]);
            quickSort(x,idx,l,sp-1);
            quickSort(x,idx,sp,r);
        }
    }
    public static int partition(double x[],Bint y[],int l,int r, double pivot)
    {
        int lp = l;
        int rp = r;
        while(lp<=rp)
        {
            for(;lp <= r && x[lp] < pivot;lp++);
            for(;rp >= l && x[rp] >= pivot;rp--);
            if(lp>rp) break;
            swap(x,lp,rp);
            swap(y,lp,rp);
            
            lp++; rp--;
        }
        return lp;
    }
    public static void quickSort(double x[],Bint idx[],int l,int r)
    {
        if(l==r)return;
        
        int pivot_pos = pivot(x,l,r);
        if(pivot_pos != -1)
        {
            int sp = partition(x,idx,l,r,x[pivot_pos]);
            quickSort(x,idx,l,sp-1);
            quickSort(x,idx,sp,r);
        }
    }
    
    /**
     * Swaps bc's keys, the references in bcLs and bcL's entries at the same positions, so bcLs[i]
     * and bcL's i-th entry keep belonging to the i-th key.
     */
    public static int partition(Bdouble bc,Bint[] bcLs,Bint bcL,int l,int r, double pivot){
        int lp = l;
        int rp = r;
        while(lp <= rp){
            for(;lp <= r && bc.get(lp) < pivot;++lp);
            for(;rp >= l && bc.get(rp) >= pivot;--rp);
            if(lp > rp) break;
            bc.swap(lp,rp);
            swap(bcLs,lp,rp);
            bcL.swap(lp,rp);

            ++lp;--rp;
        }
        return lp;
    }
    
    /**
     * Works only through the containers, with no in-memory cutoff; SingleEndLinkage calls it to
     * order trees by mean, carrying their sequences and roots along.
     */
    public static void quickSort(Bdouble bc,Bint[] bcLs,Bint bcL,int l,int r){
        if(l == r){
            return;
        }
        int pivotPos = pivot(bc,l,r);
        if(pivotPos != -1){
            int sp = partition(bc,bcLs,bcL,l,r,bc.get(pivotPos));
            quickSort(bc,bcLs,bcL,l,sp-1);
            quickSort(bc,bcLs,bcL,sp,r);
        }
    }
    
    /**
     * Demonstration: three random keys labelled 0, 1 and 2 are sorted with the single-label
     * container sort, which takes the in-memory branch for so few items.
     */
    public static void main(String args[]){
        try{
            double[] values = new double[3];
            int[] labelOrg = new int[3];
            
            for(int i = 0; i < values.length; i++){
                values[i] = Math.random();
                labelOrg[i] = i;
            }
            
            Bdouble bc = new Bdouble("dist/in", values);
            Bint bcL = new Bint("dist/dis", labelOrg);
            
            bc.print();
            System.out.println("start");
            quickSort(bc, bcL, 0, bc.length() - 1);
            System.out.println("end");
            
            bc.print();
            bcL.print();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
