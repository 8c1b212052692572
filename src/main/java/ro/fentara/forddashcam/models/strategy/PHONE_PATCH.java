/*
 * Enum-based Strategy with three constants, each bound to a fixed numeric id (10, 11, 12) that
 * getId returns.
 */
package ro.fentara.forddashcam.models.strategy;

public  enum PHONE_PATCH implements Strategy {



    SEQUENCE_START(10) {
        @Override
        public void execute(Object mObject) {

        }
    },

    SEQUENCE_HALT(11) {
        @Override
        public void execute(Object mObject) {

        }
    },

    SEQUENCE_AUTHORIZED(12) {
        @Override
        public void execute(Object mObject) {

        }
    };

    private PHONE_PATCH(int mId) {
        this.mFunction_id = mId;
    }

    /**
     * Fixed by the constructor, one value per constant; getId is its only reader.
     */
    private final int mFunction_id;

   public int getId(){
       return mFunction_id;
   }

}
