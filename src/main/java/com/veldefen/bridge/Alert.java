package com.veldefen.bridge;

import com.veldefen.core.alerts.map.Fields;
import com.veldefen.core.alerts.map.impl.MapObject;

import java.util.Comparator;
import java.util.List;

import unnamed.AbstractCopyable;
import unnamed.UserAlert;
import unnamed.AlertConfig;
import unnamed.AlertConverter;
import unnamed.AlternateServerFactory;
import unnamed.AppContext;
import unnamed.ChartRequest;
import unnamed.CodeMap;
import unnamed.DateRangeInfo;
import unnamed.HistoricalSeriesCache;
import unnamed.InstanceHolder;
import unnamed.LocalizedAlert;
import unnamed.MapObjectPacket;
import unnamed.ServerFactory;
import unnamed.ThresholdCondition;
import unnamed.TrailingCondition;

/**
*
* Alert maps to interact with server
*
*/	 	 
public class Alert
{

	/**
	 * Enum for different type of alerts
	 * 
	 *
	 */
	public enum AlertType
    {
        ACTIVE,
        TRIGGERED,
        DELETED
    }
	/**
	 * Alert comparators
	 * 
	 *
	 */
    public enum AlertComparator implements Comparator<UserAlert> {

        /**
         * Names are compared for threshold and trailing triggers in any mix; any other pairing
         * counts as equal.
         */
        INSTRUMENT_NAME {

            @Override
            public int compareAlerts(UserAlert arg0, UserAlert arg1) {
                if ((arg0.getCondition().getCondition() instanceof ThresholdCondition) && (arg1.getCondition().getCondition() instanceof ThresholdCondition)) {
                    return ((ThresholdCondition) arg0.getCondition().getCondition()).getInstrument().getDisplayName().compareTo(((ThresholdCondition) arg1.getCondition().getCondition()).getInstrument().getDisplayName());
                }

                if ((arg0.getCondition().getCondition() instanceof ThresholdCondition) && (arg1.getCondition().getCondition() instanceof TrailingCondition)) {
                    return ((ThresholdCondition) arg0.getCondition().getCondition()).getInstrument().getDisplayName().compareTo(((TrailingCondition) arg1.getCondition().getCondition()).getInstrument().getDisplayName());
                }

                if ((arg0.getCondition().getCondition() instanceof TrailingCondition) && (arg1.getCondition().getCondition() instanceof ThresholdCondition)) {
                    return ((TrailingCondition) arg0.getCondition().getCondition()).getInstrument().getDisplayName().compareTo(((ThresholdCondition) arg1.getCondition().getCondition()).getInstrument().getDisplayName());
                }

                if ((arg0.getCondition().getCondition() instanceof TrailingCondition) && (arg1.getCondition().getCondition() instanceof TrailingCondition)) {
                    return ((TrailingCondition) arg0.getCondition().getCondition()).getInstrument().getDisplayName().compareTo(((TrailingCondition) arg1.getCondition().getCondition()).getInstrument().getDisplayName());
                }

                return 0;
            }

        },
        CREATION_DATE {
            @Override
            public int compareAlerts(UserAlert arg0, UserAlert arg1) {
                // Creation times are compared as Double values.
                return (Double.valueOf(arg0.getCondition().getTimestamp())).compareTo(Double.valueOf(arg1.getCondition().getTimestamp()));
            }

        },
        TRIGGERED_DATE {
            @Override
            public int compareAlerts(UserAlert arg0, UserAlert arg1) {
                return (Long.valueOf(arg0.getTriggeredAt().getTimeInMillis())).compareTo(Long.valueOf(arg1.getTriggeredAt().getTimeInMillis()));
            }
        },
        DELETION_DATE {
            @Override
            public int compareAlerts(UserAlert arg0, UserAlert arg1) {
                // Both alerts must be LocalizedAlert. scheduledAt is the deletion time set in
                // toDeletedAlert.
                return (Long.valueOf(((LocalizedAlert) arg0).getScheduledAt().getTimeInMillis())).compareTo(Long.valueOf(((LocalizedAlert) arg1).getScheduledAt().getTimeInMillis()));
            }
        };



        /**
         * Compares two alerts
         * @param arg0 alert to compare to arg1
         * @param arg1 alert to compare to arg0
         * @return negative, zero or positive
         */
        protected abstract int compareAlerts(UserAlert arg0, UserAlert arg1);

        /**
         * {@inheritDoc}
         */
        public int compare(UserAlert arg0, UserAlert arg1) {
            // Each constant supplies only compareAlerts; compare delegates to it.
            return compareAlerts(arg0, arg1);
        }



        /**
         * Reverse ordering
         * @param comparator comparator for comparing two alerts
         * @return comparator
         */
        public static final Comparator<UserAlert> reverseOrder(final Comparator<UserAlert> comparator) {
            return new Comparator<UserAlert>() {
                public int compare(UserAlert arg0, UserAlert arg1) {
                    // Negation assumes the inner result is never Integer.MIN_VALUE, which * -1
                    // leaves unchanged. The String, Double and Long compareTo calls above never
                    // return it.
                    return comparator.compare(arg0, arg1) * -1;
                }
            };
        }

        /**
         * Ordering according to comparator
         * @param comparator comparator for comparing two alerts
         * @return comparator
         */
        public static final Comparator<UserAlert> naturalOrderOf(final Comparator<UserAlert> comparator) {
            return new Comparator<UserAlert>() {
                public int compare(UserAlert arg0, UserAlert arg1) {
                    return comparator.compare(arg0, arg1);
                }
            };
        }

        /**
         * Ordering according to a chain of comparators
         * @param chain chain of comparators
         * @return comparator
         */
        public static final Comparator<UserAlert> chainOf(final AlertComparator... chain) {
            return new Comparator<UserAlert>() {
                public int compare(UserAlert arg0, UserAlert arg1) {
                    // The first non-zero result wins; an empty chain treats every pair as equal.
                    for (AlertComparator a : chain) {
                        int result = a.compare(arg0, arg1);
                        if (result != 0) {
                            return result;
                        }
                    }
                    return 0;
                }
            };
        }
    }

    /**
     * True if the point falls on an alert line
     * @param x x
     * @param y y
     * @param x0 x0
     * @param y0 y0
     * @param m m
     * @return true if the point falls on an alert line
     */
    public static boolean isPointOnLine(double x, double y, double x0, double y0, double m) {
        // This is exact floating-point equality with no tolerance. For example, x=3, x0=1, m=2,
        // y0=1, y=5 gives 4 == 4, which is true.
        return (y - y0) == m * (x - x0) ? true : false;
    }

    /**
     * String key identifying an instrument.
     * @param alert alert
     * @return instrument key
     */
    public static String instrumentKey(UserAlert alert) {
        // Symbol|market, as QuoteSymbol.getSymbolKey makes it, e.g. "X1" and "ABC" give "X1|ABC".
        // Other trigger types give "".
        AbstractCopyable condition = alert.getCondition().getCondition();
        String key = "";
        if (condition instanceof ThresholdCondition) {
            key = ((ThresholdCondition)condition).getInstrument().getSymbol() + "|" + ((ThresholdCondition)condition).getInstrument().getMarket();
        } else if (condition instanceof TrailingCondition) {
            key = ((TrailingCondition)condition).getInstrument().getSymbol() + "|" + ((TrailingCondition)condition).getInstrument().getMarket();
        }
        return key;
    }

    /**
     * True if the alert passes the filter, or when there is no filter
     * @param dateRange filter for the alert
     * @param alert alert to match
     * @return true if the alert passes the filter
     */
    public static boolean matchesFilter(DateRangeInfo dateRange, UserAlert alert) {
        // The trigger is read before the null filter check, so the alert needs a condition even
        // when there is no filter.
        AbstractCopyable condition = alert.getCondition().getCondition();

        if (dateRange == null)
            return true;

        if (condition instanceof ThresholdCondition) {
            // Unlike instrumentKey, the whole key is upper-cased here, so title matches as a
            // case-insensitive substring.
            String target = ((ThresholdCondition)condition).getInstrument().getSymbol() + "|" + ((ThresholdCondition)condition).getInstrument().getMarket();
            target = target.toUpperCase();
            ThresholdCondition thresholdCondition = (ThresholdCondition)condition;
            if (dateRange.title != null && (!target.contains(dateRange.title.toUpperCase()))) {
                return false;
            }
            // link is matched as a case-insensitive substring of the alert message.
            if (dateRange.link != null && !alert.getMessage().toLowerCase().contains(dateRange.link.toLowerCase())) {
                return false;
            }  
            CodeMap fieldnames = AppContext.getInstance().getSettings().getFieldCodes();
            if (dateRange.source != null) {
                // Only the type label and source are lower-cased; the label and threshold keep
                // their case. This check applies to threshold triggers only.
                String alertCondition = AlertConverter.getAlertTypeLabel(fieldnames.toCode((short) thresholdCondition.getInstrument().getId()));

                String alertString = alertCondition.toLowerCase() + " " + thresholdCondition.getLabel() + " " + thresholdCondition.getThreshold();
                if (!alertString.contains(dateRange.source.toLowerCase())) {
                    return false;
                }
            }
            // The date filter applies only when both ends are set, and both ends are inclusive.
            if (dateRange.startDate != null && dateRange.endDate != null && (dateRange.startDate.getTime() > alert.getDueDate().getTimeInMillis() || alert.getDueDate().getTimeInMillis() > dateRange.endDate.getTime())) {
                return false;
            }

        }
        // Trailing triggers get the same checks without source; any other trigger passes.
        if (condition instanceof TrailingCondition) {
            String target = ((TrailingCondition)condition).getInstrument().getSymbol() + "|" + ((TrailingCondition)condition).getInstrument().getMarket();
            target = target.toUpperCase();
            if (dateRange.title != null && (!target.contains(dateRange.title.toUpperCase()))) {
                return false;
            }
            if (dateRange.link != null && !alert.getMessage().toLowerCase().contains(dateRange.link.toLowerCase())) {
                return false;
            }
            if (dateRange.startDate != null && dateRange.endDate != null && (dateRange.startDate.getTime() > alert.getDueDate().getTimeInMillis() || alert.getDueDate().getTimeInMillis() > dateRange.endDate.getTime())) {
                return false;
            }
        }
        return true;
    }


    /**
     * For each alert type, return a list of short codes defining the types included
     * @param index index for which alert types to return
     * @return short codes
     */
	public static Short[] getAlertTypeCodes(final int index) {
		// Indices above 1 return null. Lower ones, including negatives, index AlertConfig.ranges
		// directly.
		if (index > 1) {
			return null;
		}
		return AlertConfig.ranges[index];
	}


    /**
     * Request to fetch all alerts
     * @param add user id
     * @return request id
     */
	public static int requestAllAlerts(final String add) {
		MapObject request = new MapObject(7);
		// Keys are Fields ordinals, so reordering Fields changes what every request sends.
		request.putString(Fields.USER_ID.ordinal(), add);
		request.putBoolean(Fields.IS_ALERT_CENTRAL.ordinal(), false);
		request.putBoolean(Fields.ALERTS_INCLUDED.ordinal(), true);
		request.putBoolean(Fields.USER_DETAILS_INCLUDED.ordinal(), false);
		request.putBoolean(Fields.TIMESCALE_SECONDS.ordinal(), true);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Request to delete alerts
     * @param names alert ids to delete
     * @param type alert type, not sent
     * @param f not sent
     * @return request id
     */
	public static int requestDeleteAlerts(final int[] names, final byte type, boolean f) {
		final MapObject request = new MapObject(31);
		// Only the ids are sent; type and f are not.
		request.putIntArray(Fields.ALERT_ID.ordinal(), names);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Copies an alert into a deleted alert and requests deletion of the original.
     * @param alert alert to delete
     * @param type alert type
     * @param removeAll passed on to the delete request
     * @return the deleted alert holding the request id, or null without an alert
     */
	public static LocalizedAlert deleteAlert(UserAlert alert, byte type, boolean removeAll) {
		if (alert == null) {
			return null;
		}
		LocalizedAlert deleted = toDeletedAlert(alert, type);
		deleted.requestId = requestDeleteAlerts(new int[]{alert.getAlertId()}, type, removeAll);
		return deleted;
	}

    /**
     * Copies an alert, stamped with the current time and the given type
     * @param alert alert to copy
     * @param type alert type
     * @return the copy, or null without an alert
     */
	public static LocalizedAlert toDeletedAlert(UserAlert alert, byte type) {
		if (alert == null) {
			return null;
		}
		LocalizedAlert deleted = new LocalizedAlert(alert.getAlertId(), alert.getCondition(), alert.getDaysUntilDue(),
				alert.getSmsNumbers(), alert.getSmsFrom(), alert.getSmsMessage(), alert.getEmailAddresses(), alert.getEmailFrom(),
				alert.getEmailSubject(), alert.getEmailContent(), alert.getCallNumbers(), alert.getAlertText(), alert.getEmailCcs(),
				alert.getSoundName(), alert.getEmailBccs(), alert.getIconName(), alert.isOnScreen(), alert.getMessage(),
				alert.getAlertSymbol(), alert.getOrderType());
		// The deletion time becomes scheduledAt, which DELETION_DATE sorts on.
		deleted.setScheduledAt(System.currentTimeMillis());
		deleted.setTypeCode(type);
		return deleted;
	}


    /**
     * Request a user's alerts between two dates
     * @param add user id
     * @return request id
     */
	public static int requestDeletedAlerts(final String add, final long start, final long end) {
		final MapObject request = new MapObject(12);
		request.putString(Fields.USER_ID.ordinal(), add);
		request.putLong(Fields.STARTDATE.ordinal(), start);
		request.putLong(Fields.ENDDATE.ordinal(), end);
		request.putBoolean(Fields.TIMESCALE_SECONDS.ordinal(), true);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Request a user's alert history between two dates
     * @param add user id
     * @return request id
     */
	public static int requestAlertHistory(final String add, final long start, final long end) {
		final MapObject request = new MapObject(13);
		request.putString(Fields.USER_ID.ordinal(), add);
		request.putLong(Fields.STARTDATE.ordinal(), start);
		request.putLong(Fields.ENDDATE.ordinal(), end);
		request.putBoolean(Fields.TIMESCALE_SECONDS.ordinal(), true);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Query a usergroups alerts
     * @param usrgroup usergroup identifier
     * @param add user id
     * @return request id
     */
	public static int queryUserGroupAlertsAll(final String add, final String usrgroup) {
		final MapObject request = new MapObject(24);
		request.putString(Fields.USER_GROUP.ordinal(), usrgroup);
		request.putString(Fields.USER_ID.ordinal(), add);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Query a user's alerts within a usergroup
     * @param usrgroup usergroup string
     * @param add userid
     * @return request id, or -1 without a user id
     */
	public static int queryUserGroupAlerts(final String add, final String usrgroup) {
		// A null or empty user id returns -1 without sending anything.
		if (add == null || "".equals(add)) {
			return -1;
		}
		final MapObject request = new MapObject(3);
		request.putString(Fields.USER_GROUP.ordinal(), usrgroup);
		request.putString(Fields.USER_ID.ordinal(), add);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Request an alert for a user based on alert id
     * @param usrgroup alert id
     * @param add user id
     * @return request id
     */
	public static int requestAlertById(final String add, final int usrgroup) {
		final MapObject request = new MapObject(11);
		request.putString(Fields.USER_ID.ordinal(), add);
		request.putInt(Fields.ALERT_ID.ordinal(), usrgroup);
		request.putBoolean(Fields.TIMESCALE_SECONDS.ordinal(), true);
		final MapObjectPacket packet = new MapObjectPacket(request);
		return sendRequest(packet);
	}

    /**
     * Find an alert id for a request key, trying the alternate server first
     * @param add request key
     * @return alert id
     */
	public static int findAlertIdByRequest(String add) {
		// A negative id means the alternate server has none, so the primary server is asked.
		int alertId = AlternateServerFactory.getInstance().lookupKey(add);
		if (alertId < 0) {
			alertId = ServerFactory.getInstance().lookupKey(add);
		}
		return alertId;
	}

    /**
     * Find an alert id based on a provided handle
     * @param add handle
     * @return alert id
     */
	public static int findAlertIdByHandle(String add) {
		int alertId = AlternateServerFactory.getInstance().lookupValue(add);
		if (alertId < 0) {
			alertId = ServerFactory.getInstance().lookupValue(add);
		}
		return alertId;
	}

    /**
     * Removes an alert
     * @param add alert id
     */
	public static void removeAlert(int add) {
		// The primary server is asked only when the alternate server reports that nothing was
		// removed.
		if (!AlternateServerFactory.getInstance().handleKey(add)) {
			ServerFactory.getInstance().handleKey(add);
		}
	}

    /**
     * Resets the alert cache
     * @param chartRequests chart requests whose series are released, may be null
     *
     */
	public static void resetAlertCache(List<ChartRequest> chartRequests) {
        if (chartRequests != null) {
            final HistoricalSeriesCache cache = InstanceHolder.getInstance();
            for (ChartRequest obj : chartRequests) {
                cache.removeListeners(obj.series.reqId, obj.subscribers);
                cache.releaseSeries(obj.series.reqId);
            }
        }
        

		// Both servers are reset even when chartRequests is null.
		ServerFactory.getInstance().close();
		AlternateServerFactory.getInstance().close();
	}

    /**
     * Sends a request to a server
     * @param add packet
     * @return request id
     */
	public static int sendRequest(final MapObjectPacket add) {
		int allocatedId = AlternateServerFactory.getInstance().lookupIndex(add);
		// -1 means the alternate server did not send it. The primary server's result is then
		// returned as is.
		if (allocatedId == -1) {
			allocatedId = ServerFactory.getInstance().lookupIndex(add);
		}
		return allocatedId;
	}
}
