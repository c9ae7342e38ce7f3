/*
 * Pairs a Coupon with a float score. Instances compare in ascending score order, and comparing
 * with null or with itself yields 0.
 */
package unnamed;

import com.norbetix.idid.Coupon;

public class ScoredCoupon implements Comparable {
    public Coupon coupon;
    float score;


    @Override
    public int compareTo(Object coupon) {
        return compareByScore((ScoredCoupon) coupon);
    }

    public ScoredCoupon(Coupon coupon, float score) {
        this.coupon = coupon;
        this.score = score;
    }

    /**
     * Float.compare orders NaN above every other score.
     */
    public int compareByScore(ScoredCoupon coupon) {
        if(coupon==null || coupon==this)
            return 0;
        return Float.compare(this.score, coupon.score);
    }


}
