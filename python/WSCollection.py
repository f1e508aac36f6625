class WSCollection:
    """Model of a collection for the analysis: the values of starred and keyword arguments go into items."""

    def __init__(self, *items):
        self.items = items
