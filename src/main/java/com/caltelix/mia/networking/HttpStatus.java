package com.caltelix.mia.networking;

/**
 * This class have constants values for request state.
 */
public enum HttpStatus {
    /**
     * HTTP Status 401
     */
    UNAUTHORIZED {
        @Override
        public int value() {
            return 401;
        }
    },
    /**
     * HTTP Status 403
     */
    FORBIDDEN {
        @Override
        public int value() {
            return 403;
        }
    },
    /**
     * HTTP Status 428
     */
    PRECONDITION_REQUIRED {
        @Override
        public int value() {
            return 428;
        }
    },
    /**
     * HTTP Status 404
     */
    NOT_FOUND {
        @Override
        public int value() {
            return 404;
        }
    },
    /**
     * HTTP Status 200
     */
    SUCCESSFUL {
        @Override
        public int value() {
            return 200;
        }
    },
    /**
     * HTTP Status 204
     */
    NO_CONTENT {
        @Override
        public int value() {
            return 204;
        }
    },
    /**
     * HTTP Status 500
     */
    INTERNAL_SERVER_ERROR {
        @Override
        public int value() {
            return 500;
        }
    },
    /**
     * HTTP Status 423
     */
    BLOCKED {
        @Override
        public int value() {
            return 423;
        }
    },
    /**
     * HTTP Status 400
     */
    BAD_REQUEST {
        @Override
        public int value() {
            return 400;
        }
    };

    /**
     * Returns the status code
     *
     * @return the status code
     */
    public abstract int value();

}
