/*
 * Integer-grid versions of MBR's expansion, merge and area operations, working on int[4] arrays
 * ordered {minx, miny, maxx, maxy}.
 */
package talvizo.sspark.index.crtree;

public class QRMBR {

	/*
	 * MBR maybe must be contains min and max value  	
	 */
	
	public static int expansionNeeded(final int[] mbr1, final int[] compareMBR){
		// Sums how far compareMBR extends past mbr1: {0,0,10,10} against {-2,3,5,12} gives 2 + 2 =
		// 4.
		int total = 0;
		
		if(compareMBR[0] < mbr1[0])
			total += mbr1[0] - compareMBR[0];
		if(compareMBR[2] > mbr1[2])
			total += compareMBR[2] - mbr1[2];
		if(compareMBR[1] < mbr1[1])
			total += mbr1[1] - compareMBR[1];
		if(compareMBR[3] > mbr1[3])
			total += compareMBR[3] - mbr1[3];
		
		return total;
	}
	
	public static int[] merge(int[] mbr1, int[] mbr2){
		// Returns a new array and leaves both inputs unchanged.
		int[] result = new int[4];
		
		result[0] = Math.min(mbr1[0], mbr2[0]);
		result[1] = Math.min(mbr1[1], mbr2[1]);
		result[2] = Math.max(mbr1[2], mbr2[2]);
		result[3] = Math.max(mbr1[3], mbr2[3]);
		
		return result;
	}
	
	public static int getVolume(int[] mbr){
		return (mbr[2] - mbr[0]) * (mbr[3] - mbr[1]);
	}
	
}
